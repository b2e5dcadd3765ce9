package com.belrito.android.common.calls;

import common.core.lib.model.contact.ContactInfo;

import java.util.Vector;

/**
 * Stand-in for the maker's calling library: one call, with the number dialled, its type (1 voice,
 * 2 video), its state and the contacts on the other end. There is no audio; the state is what the
 * engine moves.
 */
public class Call {

    public static final String DIALLING = "dialling";
    public static final String ACTIVE = "active";
    public static final String HELD = "held";
    public static final String ENDED = "ended";

    private String id;
    private String roomId;
    private final String number;
    private final int callType;
    private String state = DIALLING;
    private final Vector<ContactInfo> remoteContacts = new Vector<>();

    public Call(String number, int callType) {
        this.number = number;
        this.callType = callType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getNumber() {
        return number;
    }

    public int getCallType() {
        return callType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Vector<ContactInfo> getRemoteContactInfosList() {
        return remoteContacts;
    }

    /**
     * Participants can be added to a connected call only.
     */
    public boolean canAddParticipants() {
        return ACTIVE.equals(state);
    }
}
