package com.belrito.android.common.calls.controller;

/**
 * Stand-in for the maker's calling library: told when the current call has ended.
 */
public interface EndCallListener {
    void onCallEnded();
}
