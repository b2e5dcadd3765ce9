/*
 * Holds a group's name and its member contacts; getMembers returns the live list, so changing it
 * changes the group.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of contacts.
 */
public class ContactGroup implements Serializable {

    private String name;
    private List<Contact> members = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Contact> getMembers() {
        return members;
    }
}
