/*
 * Narrows the full contact list to the favourites.
 */
package org.belrito.iris.fragments;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.datamodel.db.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts marked as favourites.
 */
public class FavoritesFragment extends ContactListFragment {
    public static final String TAG = FavoritesFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.favorites);
    }

    @Override
    protected List<Contact> select(List<Contact> all) {
        // Builds a new list in the input's order, leaving the input untouched. An empty input, or
        // one with no favourites, gives an empty list.
        List<Contact> favorites = new ArrayList<>();
        for (Contact contact : all) {
            if (contact.isFavorite()) {
                favorites.add(contact);
            }
        }
        return favorites;
    }
}
