package com.cisco.uc;

/**
 * Stand-in for the vendor UC SDK: the callback of a conversation creation.
 */
public class ConversationManager {

    public interface ConversationCreate {
        void onSuccess(Conversation conversation);

        void onError(int errorCode);
    }
}
