package com.belrito.android.umslibrary.model;

import java.util.Objects;

/**
 * Stand-in for the maker's messaging library (umslibrary): a chat address, equal by its text.
 */
public class JID {

    private final String jid;

    public JID(String jid) {
        this.jid = jid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JID && Objects.equals(jid, ((JID) o).jid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jid);
    }

    @Override
    public String toString() {
        return jid;
    }
}
