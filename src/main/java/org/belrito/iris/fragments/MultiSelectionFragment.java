package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/**
 * A screen to pick several contacts on; the home screen only checks for it.
 */
public class MultiSelectionFragment extends Fragment {
}
