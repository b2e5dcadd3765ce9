/*
 * An immutable pair of a room id and its owner's address, fixed at construction.
 */
package org.belrito.iris.datamodel;

/**
 * A room the user is in now.
 */
public class ActiveRoom {

    private final String roomId;
    private final String ownerJid;

    public ActiveRoom(String roomId, String ownerJid) {
        this.roomId = roomId;
        this.ownerJid = ownerJid;
    }

    public String getRoomId() {
        return roomId;
    }
}
