/*
 * Fetches the user's contact groups with the session token, shows each as a row with its name and
 * member count, and on a tap opens a GroupMemberFragment seeded with that group.
 */
package org.belrito.iris.fragments;

import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.FragmentNavigator;
import org.belrito.iris.datamodel.db.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's contact groups from the server; a tap lists the group's members.
 */
public class GroupsFragment extends ListScreenFragment<ContactGroup> {
    public static final String TAG = GroupsFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.groups);
    }

    @Override
    protected List<ContactGroup> loadItems() throws Exception {
        // This is a blocking call, made on the I/O thread by ListScreenFragment.reload(). Network
        // exceptions propagate there and are logged.
        List<ContactGroup> groups = UcApi.get().getGroups(SessionManager.getInstance().getToken()).execute().body();
        // A null body, which Retrofit gives for an unsuccessful response, shows as an empty list
        // rather than as an error.
        return groups != null ? groups : new ArrayList<>();
    }

    @Override
    protected String describe(ContactGroup group) {
        return getString(R.string.group_row, group.getName(), group.getMembers().size());
    }

    @Override
    protected void onItemClicked(ContactGroup group) {
        GroupMemberFragment members = new GroupMemberFragment();
        // The group has to be set before the screen is shown, because its title and rows are read
        // when the view is created.
        members.setGroup(group);
        FragmentNavigator.from(requireActivity()).showFragment(members, GroupMemberFragment.TAG);
    }
}
