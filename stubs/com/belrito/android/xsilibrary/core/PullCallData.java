package com.belrito.android.xsilibrary.core;

/**
 * Stand-in for the maker's XSI library: a feature access code, e.g. the one that pulls a call
 * from another device.
 */
public class PullCallData {

    private String number;

    public String getNumber() {
        return number;
    }
}
