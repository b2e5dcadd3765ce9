package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/**
 * The company's call statistics screen; the home screen only checks for it.
 */
public class CompanyStatsFragment extends Fragment {
}
