/*
 * Lists directory entries that match a server search, and can narrow them further in memory.
 * search stores a trimmed query and calls reload. loadItems sends that query with the session
 * token to the directory API and keeps the answer in found. filter then narrows found without
 * asking the server again. Tapping an entry opens a contact profile for it.
 */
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

    /**
     * The last query sent. It starts empty, so a cleared search box matches it and sends nothing
     * new.
     */
    private String query = "";
    /**
     * The most recent directory answer. filter works only on this list, so its results follow the
     * last load, not the text typed since.
     */
    private List<ContactInfo> found = new ArrayList<>();

    @Override
    protected String getTitle() {
        return getString(R.string.directory);
    }

    /**
     * Asks the directory for the text once it is as long as the minimum search length; a cleared
     * text lists the whole directory again.
     */
    public void search(String text) {
        String trimmed = text != null ? text.trim() : "";
        // Text equal to the current query is skipped so the same request is not repeated. With a
        // minimum length of 3, "ab" is ignored, while "" (list everything) and "abc" go through.
        if (trimmed.equals(query) || (!trimmed.isEmpty() && trimmed.length() < AppUtils.getMinSearchLength())) {
            return;
        }
        query = trimmed;
        reload();
    }

    /**
     * Narrows the entries shown to those that hold the text, without asking the directory.
     */
    public void filter(String text) {
        // A null text becomes "", which every description contains, so all found entries are shown
        // again.
        String lower = text != null ? text.trim().toLowerCase() : "";
        List<ContactInfo> shown = new ArrayList<>();
        for (ContactInfo contact : found) {
            if (describe(contact).toLowerCase().contains(lower)) {
                shown.add(contact);
            }
        }
        show(shown);
    }

    public void onFocusChanged(boolean hasFocus) {
        // Losing focus with no query reloads the full directory listing.
        if (!hasFocus && query.isEmpty()) {
            reload();
        }
    }

    @Override
    protected List<ContactInfo> loadItems() throws Exception {
        // body() is null for an unsuccessful HTTP response, and that becomes an empty list instead
        // of an error. A network failure still throws out of execute().
        List<ContactInfo> answer = UcApi.get().searchDirectory(SessionManager.getInstance().getToken(), query).execute().body();
        found = answer != null ? answer : new ArrayList<>();
        return found;
    }

    @Override
    protected String describe(ContactInfo contact) {
        // Entries without a name fall back to their jid, then email, then phone number. That same
        // text is what filter matches against.
        return contact.getName() != null ? contact.getName() : AppUtils.getContactAddress(contact);
    }

    @Override
    protected void onItemClicked(ContactInfo contact) {
        ContactProfileFragment profile = new ContactProfileFragment();
        Bundle args = new Bundle();
        // The whole entry travels to the profile as a serializable argument under the key
        // "contactInfo".
        args.putSerializable("contactInfo", contact);
        profile.setArguments(args);
        FragmentNavigator.from(requireActivity()).showFragment(profile, ContactProfileFragment.TAG);
    }
}
