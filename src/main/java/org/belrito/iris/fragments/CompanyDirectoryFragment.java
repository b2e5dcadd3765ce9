package org.belrito.iris.fragments;

/**
 * The company's directory, all of it.
 */
public class CompanyDirectoryFragment extends SearchFragment {
}
