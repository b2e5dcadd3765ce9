/*
 * Shows the StatsSummaryFragment screen under its own tag.
 */
package org.belrito.iris.fragments;

/**
 * The hub: the account's call statistics.
 */
public class HubFragment extends StatsSummaryFragment {
    public static final String TAG = HubFragment.class.getSimpleName();
}
