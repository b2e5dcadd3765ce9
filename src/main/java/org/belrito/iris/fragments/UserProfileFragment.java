/*
 * A profile screen that shows the contact the base class loads. When that yields null, it falls
 * back to the current contact from the app configuration manager.
 */
package org.belrito.iris.fragments;

import app.client.core.manager.AppConfigManager;

import common.core.lib.model.contact.ContactInfo;

/**
 * The signed-in user's profile, or the contact named by the "contactId" argument.
 */
public class UserProfileFragment extends ContactProfileFragment {
    public static final String TAG = UserProfileFragment.class.getSimpleName();

    @Override
    protected ContactInfo loadContact() {
        ContactInfo contact = super.loadContact();
        return contact != null ? contact : AppConfigManager.getInstance().getCurrentContact();
    }
}
