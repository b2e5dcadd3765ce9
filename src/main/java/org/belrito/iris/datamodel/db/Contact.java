/*
 * Holds a stored contact's fields; the contact store serialises the object whole. getName and
 * getNumbers build their results from several fields. The name falls back to the display name, and
 * the number list is topped up from the typed work, mobile and extension numbers each time it is
 * read.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact as stored on the device: ids, names, numbers, rooms and presence.
 */
public class Contact implements Serializable {

    /**
     * The contact's last known presence.
     */
    public static class PresenceInfo implements Serializable {
        private String statusText;

        public String getStatusText() {
            return statusText;
        }
    }

    private String id;
    private String jid;
    private String impId;
    private String name;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    private String workPhone;
    private String mobilePhone;
    private String extension;
    private List<String> numbers = new ArrayList<>();
    private List<RoomDetail> roomDetails = new ArrayList<>();
    private PresenceInfo presenceInfo;
    private boolean favorite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getImpId() {
        return impId;
    }

    public String getName() {
        // The display name is used only when name is null; an empty name is still returned.
        return name != null ? name : displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Every number the contact is known by: the typed ones and those added later.
     */
    public List<String> getNumbers() {
        // Adds each typed number missing from the list into the list itself, so the change
        // persists and later calls add nothing new. For example, numbers ["100"] with workPhone
        // "200" and mobilePhone "100" becomes ["100", "200"].
        for (String typed : new String[]{workPhone, mobilePhone, extension}) {
            if (typed != null && !numbers.contains(typed)) {
                numbers.add(typed);
            }
        }
        // Returns the live list, so callers that change it change the contact.
        return numbers;
    }

    public List<RoomDetail> getRoomDetails() {
        return roomDetails;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public PresenceInfo getPresenceInfo() {
        return presenceInfo;
    }
}
