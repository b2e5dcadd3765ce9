package com.belrito.android.umslibrary.response;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's messaging library (umslibrary): the messages the server returns.
 */
public class MessageResponse {

    private List<MessageBean> messages = new ArrayList<>();

    public List<MessageBean> getMessages() {
        return messages;
    }
}
