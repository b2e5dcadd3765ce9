/*
 * Callbacks a new-chat window implements so that its contact search can report a picked contact,
 * results, cancellation and the end of loading.
 */
package app.client.core.listener;

import common.core.lib.model.contact.ContactInfo;

import java.util.ArrayList;

/**
 * Told about the contact search behind a new-chat window.
 */
public interface ChatWindowListener {

    void onContactSelected(ContactInfo contact);

    void hideLoading();

    void onLoadComplete();

    void onSearchResults(ArrayList<ContactInfo> results);

    void onSearchCancelled();
}
