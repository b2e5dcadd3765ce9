/*
 * Carries the sign-in user, password and XSI server address together; all three are set once in
 * the constructor, and Java serialization writes all three out with the object.
 */
package common.core.lib.model;

import java.io.Serializable;

/**
 * The account the app signs in with: user, password and the XSI server (xsp) address.
 */
public class XsiCredentials implements Serializable {

    private final String user;
    private final String password;
    private final String xsp;

    public XsiCredentials(String user, String password, String xsp) {
        this.user = user;
        this.password = password;
        this.xsp = xsp;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getXsp() {
        return xsp;
    }
}
