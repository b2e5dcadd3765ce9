/*
 * Lists a fixed set of contacts rather than filtering them. The set comes from a group (name and
 * members) or from a bare member list.
 */
package org.belrito.iris.fragments;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a group, or of a given member list.
 */
public class GroupMemberFragment extends ContactListFragment {
    public static final String TAG = GroupMemberFragment.class.getSimpleName();

    private String title;
    /**
     * Starts empty, so a screen shown before either setter is called lists nothing.
     */
    private List<Contact> members = new ArrayList<>();

    public void setGroup(ContactGroup group) {
        // Only setGroup sets the title. After setMembers alone, getTitle falls back to the
        // parent's title.
        title = group.getName();
        members = group.getMembers();
    }

    public void setMembers(ArrayList<Contact> members) {
        this.members = members;
    }

    @Override
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }

    @Override
    protected List<Contact> select(List<Contact> all) {
        // The contacts passed in are ignored, and the stored list itself is returned.
        return members;
    }
}
