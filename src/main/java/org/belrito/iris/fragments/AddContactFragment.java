package org.belrito.iris.fragments;

import app.client.core.manager.CallSessionManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

/**
 * A new contact on the device: a name and a number.
 */
public class AddContactFragment extends SettingsScreenFragment {

    private String name;
    private String number;

    @Override
    protected String getTitle() {
        return getString(R.string.add_contact);
    }

    @Override
    protected void addFields() {
        addText("name", R.string.name, false);
        addText("number", R.string.number, true);
    }

    @Override
    protected String read(String key) {
        return null;
    }

    @Override
    protected void write(String key, String value) {
        if ("name".equals(key)) {
            name = value;
        } else {
            number = value;
        }
    }

    @Override
    public void save() {
        super.save();
        if (number != null) {
            Contact contact = CallSessionManager.getInstance().createContact(number);
            contact.setName(name);
            ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper().saveContact(contact);
        }
    }
}
