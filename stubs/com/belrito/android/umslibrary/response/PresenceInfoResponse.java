package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's messaging library (umslibrary): the presence of the users asked for.
 */
public class PresenceInfoResponse {

    private List<PresenceBean> users = new ArrayList<>();

    public List<PresenceBean> getUsers() {
        return users;
    }
}
