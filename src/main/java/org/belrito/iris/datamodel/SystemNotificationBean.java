/*
 * A code and message pair for one notice to the user; both are set at construction and only read
 * afterward.
 */
package org.belrito.iris.datamodel;

/**
 * A notice from the system to the user (e.g. 1012: the main dialog to show, 1018), with its text.
 */
public class SystemNotificationBean {

    private int code;
    private String message;

    public SystemNotificationBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
