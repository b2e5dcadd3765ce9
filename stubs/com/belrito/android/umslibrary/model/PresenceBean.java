package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the maker's messaging library (umslibrary): one user's presence as the presence
 * server sends it.
 */
public class PresenceBean {

    public enum PresenceType {
        PRESENCE_PENDING, PRESENCE_OFFLINE, PRESENCE_AVAILABLE, PRESENCE_AWAY, PRESENCE_BUSY
    }

    private String jid;
    private String showValue;

    public PresenceBean(String showValue) {
        this.showValue = showValue;
    }

    public String getJid() {
        return jid;
    }

    public String getShowValue() {
        return showValue;
    }
}
