package org.belrito.iris.fragments;

/**
 * A contact's profile shown as a dialog.
 */
public class ContactDetailDialogFragment extends ContactProfileFragment {
}
