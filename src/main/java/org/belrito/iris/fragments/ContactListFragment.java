/*
 * Loads the contacts from the app's database helper, narrows them through select, sorts them, and
 * lists each by display name; a tap opens a ContactProfileFragment for that contact through
 * FragmentNavigator. Subclasses change which contacts appear by overriding select.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;

import app.client.core.manager.CallSessionManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.FragmentNavigator;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The contacts on the device, sorted by name; a tap opens the contact's profile.
 */
public class ContactListFragment extends ListScreenFragment<Contact> {

    @Override
    protected String getTitle() {
        return getString(R.string.contacts);
    }

    /** The contacts this screen shows. */
    protected List<Contact> select(List<Contact> all) {
        // Keeps everyone by default; the result is copied before sorting, so a subclass may return
        // the very list it was given.
        return all;
    }

    @Override
    protected List<Contact> loadItems() {
        // The application context must be the IrisApp, since it is cast to reach the database.
        List<Contact> contacts = new ArrayList<>(select(((IrisApp) AppUtils.getAppContext()).getDatabaseHelper().getContacts()));
        // by first or by last name, as the contact sort preference says
        contacts.sort(Comparator.comparing(contact -> String.valueOf(AppUtils.getContactDisplayName(contact, AppUtils.sortByFirstName)).toLowerCase()));
        // String.valueOf turns a null name into "null", so such contacts sort among names starting
        // with n instead of throwing.
        return contacts;
    }

    @Override
    protected String describe(Contact contact) {
        return AppUtils.getDisplayName(contact);
    }

    @Override
    protected void onItemClicked(Contact contact) {
        ContactProfileFragment profile = new ContactProfileFragment();
        Bundle args = new Bundle();
        // The profile looks this id up first and falls back to contactInfo only when no stored
        // contact matches.
        args.putString("contactId", contact.getId());
        // one that is not stored (e.g. a group's member) is shown as the list has it
        args.putSerializable("contactInfo", CallSessionManager.getInstance().toContactInfo(contact));
        profile.setArguments(args);
        // Shown under ContactProfileFragment's TAG.
        FragmentNavigator.from(requireActivity()).showFragment(profile, ContactProfileFragment.TAG);
    }
}
