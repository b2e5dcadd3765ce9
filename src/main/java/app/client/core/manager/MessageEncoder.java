/*
 * Escapes and unescapes the three markup characters &, < and > with plain string replacement.
 */
package app.client.core.manager;

/**
 * Prepares message text for the server: markup characters are escaped, and shown decoded.
 */
public class MessageEncoder {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // & is replaced first so the entities added next are not escaped twice; "a<b&c" becomes
        // "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        // &amp; is replaced last, so "&amp;lt;" decodes to the text "&lt;" and not to "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
