package com.cisco.uc;

/**
 * Stand-in for the vendor UC SDK: a presence change of one user.
 */
public class Presence {

    private final String jid;
    private final String status;

    public Presence(String jid, String status) {
        this.jid = jid;
        this.status = status;
    }
}
