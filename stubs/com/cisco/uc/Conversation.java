package com.cisco.uc;

/**
 * Stand-in for the vendor UC SDK: a conversation created on the server.
 */
public class Conversation {

    private final String conversationId;

    public Conversation(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }
}
