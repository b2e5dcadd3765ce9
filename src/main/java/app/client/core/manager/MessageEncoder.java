package app.client.core.manager;

/**
 * Prepares message text for the server: markup characters are escaped.
 */
public class MessageEncoder {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
