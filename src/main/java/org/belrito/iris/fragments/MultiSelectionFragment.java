package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.belrito.iris.datamodel.db.Contact;

/**
 * Contacts to pick several of: rows stay checked once tapped.
 */
public class MultiSelectionFragment extends ContactListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    protected void onItemClicked(Contact contact) {
    }
}
