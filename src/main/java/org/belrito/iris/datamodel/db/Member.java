/*
 * Wraps one participant's JID; MessageBean keeps these in its memberList, and they are serialized
 * along with the message.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A member of a group conversation.
 */
public class Member implements Serializable {

    private String jid;

    public Member(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
