package org.belrito.iris.fragments;

/**
 * A new call: the dial pad opened for one call.
 */
public class NewCallFragment extends DialpadFragment {
    public static final String TAG = NewCallFragment.class.getSimpleName();
}
