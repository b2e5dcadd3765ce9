package com.belrito.android.umslibrary.request;

import org.belrito.iris.datamodel.db.MessageBean;

/**
 * Stand-in for the maker's messaging library (umslibrary): the body of a send-message request.
 */
public class SendMessageRequest {

    private MessageBean message;

    public void setMessage(MessageBean message) {
        this.message = message;
    }
}
