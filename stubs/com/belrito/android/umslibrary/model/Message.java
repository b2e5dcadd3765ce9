package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the maker's messaging library (umslibrary): a conversation as the chat screens show
 * it, known by its window id.
 */
public class Message {

    private final String windowId;

    public Message(String windowId) {
        this.windowId = windowId;
    }

    public String getWindowId() {
        return windowId;
    }
}
