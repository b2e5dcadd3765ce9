/*
 * Shows a device contact's details using the ContactProfileFragment screen.
 */
package org.belrito.iris.fragments;

/**
 * The details of a contact from the device's own address book.
 */
public class NativeContactDetailsFragment extends ContactProfileFragment {
    public static final String TAG = NativeContactDetailsFragment.class.getSimpleName();
}
