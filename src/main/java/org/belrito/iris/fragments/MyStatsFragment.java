package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/**
 * The user's own call statistics screen; the home screen only checks for it.
 */
public class MyStatsFragment extends Fragment {
}
