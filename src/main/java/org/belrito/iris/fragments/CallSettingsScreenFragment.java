/*
 * Routes every field of a settings screen to CallController2: read fetches the setting for the
 * field's key and write saves it, so subclasses only declare fields.
 */
package org.belrito.iris.fragments;

import app.client.core.call.CallController2;

/**
 * A settings screen whose values are the account's call settings on the server.
 */
public abstract class CallSettingsScreenFragment extends SettingsScreenFragment {

    @Override
    protected String read(String key) {
        return CallController2.getInstance().getCallSetting(key);
    }

    @Override
    protected void write(String key, String value) {
        CallController2.getInstance().saveCallSetting(key, value);
    }
}
