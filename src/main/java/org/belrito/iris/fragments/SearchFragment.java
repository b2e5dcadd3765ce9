package org.belrito.iris.fragments;

import android.os.Bundle;

import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.broadcloudpbx.connect.R;

import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.activity.FragmentNavigator;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The company directory: the entries that match the search text.
 */
public class SearchFragment extends ListScreenFragment<ContactInfo> {
    public static final String TAG = SearchFragment.class.getSimpleName();

    private String query = "";

    @Override
    protected String getTitle() {
        return getString(R.string.directory);
    }

    public void search(String text) {
        query = text != null ? text.trim() : "";
        reload();
    }

    public void onFocusChanged(boolean hasFocus) {
        if (!hasFocus && query.isEmpty()) {
            reload();
        }
    }

    @Override
    protected List<ContactInfo> loadItems() throws Exception {
        List<ContactInfo> found = UcApi.get().searchDirectory(SessionManager.getInstance().getToken(), query).execute().body();
        return found != null ? found : new ArrayList<>();
    }

    @Override
    protected String describe(ContactInfo contact) {
        return contact.getName() != null ? contact.getName() : AppUtils.getContactAddress(contact);
    }

    @Override
    protected void onItemClicked(ContactInfo contact) {
        ContactProfileFragment profile = new ContactProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("contactInfo", contact);
        profile.setArguments(args);
        FragmentNavigator.from(requireActivity()).showFragment(profile, ContactProfileFragment.TAG);
    }
}
