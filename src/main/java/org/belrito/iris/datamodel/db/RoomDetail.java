/*
 * Holds a room's type, id and bridge id with getters only; nothing here sets them, so a
 * default-constructed instance holds 0 and nulls.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A room a contact owns; type 3 is a bridge room with a dial-in bridge.
 */
public class RoomDetail implements Serializable {

    private int type;
    private String roomId;
    private String bridgeId;

    public int getType() {
        return type;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getBridgeId() {
        return bridgeId;
    }
}
