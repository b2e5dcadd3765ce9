package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the maker's messaging library (umslibrary): a participant of a group chat room,
 * known by the nickname the server sends. A member with an account is known by its chat address;
 * a guest joined by link, has no account, and so has a plain name.
 */
public class MUCParticipant {

    private String nickname;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isGuest() {
        return nickname != null && !nickname.isEmpty() && !nickname.contains("@");
    }
}
