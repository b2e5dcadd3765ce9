package com.belrito.android.common.calls.controller;

import common.core.lib.config.UcConfiguration;

/**
 * Stand-in for the maker's calling library: holds the UC configuration that came with the
 * account's settings.
 */
public class CallController {

    private static CallController instance;

    private UcConfiguration configuration = new UcConfiguration();

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController();
        }
        return instance;
    }

    public UcConfiguration getUCConfiguration() {
        return configuration;
    }

    public void setUCConfiguration(UcConfiguration configuration) {
        this.configuration = configuration;
    }
}
