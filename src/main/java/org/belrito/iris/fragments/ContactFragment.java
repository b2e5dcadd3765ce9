/*
 * Reuses ContactListFragment as is, adding only a TAG of its own.
 */
package org.belrito.iris.fragments;

/**
 * The contacts screen of the drawer.
 */
public class ContactFragment extends ContactListFragment {
    public static final String TAG = ContactFragment.class.getSimpleName();
}
