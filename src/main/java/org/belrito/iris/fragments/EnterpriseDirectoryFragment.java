package org.belrito.iris.fragments;

/**
 * The enterprise's directory, all of it.
 */
public class EnterpriseDirectoryFragment extends SearchFragment {
}
