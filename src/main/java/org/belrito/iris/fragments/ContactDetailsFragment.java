/*
 * Uses ContactProfileFragment unchanged and adds only its own TAG, so it can be found under a
 * separate name.
 */
package org.belrito.iris.fragments;

/**
 * A contact's details on the content side of a split screen.
 */
public class ContactDetailsFragment extends ContactProfileFragment {
    public static final String TAG = ContactDetailsFragment.class.getSimpleName();
}
