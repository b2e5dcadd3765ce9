package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the maker's messaging library (umslibrary): a participant of a group chat room; a
 * guest joined by link and has no account.
 */
public class MUCParticipant {

    private String nickname;
    private boolean guest;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isGuest() {
        return guest;
    }
}
