package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/**
 * The add-contact screen; the home screen only checks for it.
 */
public class AddContactFragment extends Fragment {
}
