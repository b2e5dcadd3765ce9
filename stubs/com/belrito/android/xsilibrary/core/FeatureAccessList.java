package com.belrito.android.xsilibrary.core;

/**
 * Stand-in for the maker's XSI library: the user's feature access codes.
 */
public class FeatureAccessList {

    private PullCallData primaryProfile;

    public PullCallData getPrimaryProfile() {
        return primaryProfile;
    }
}
