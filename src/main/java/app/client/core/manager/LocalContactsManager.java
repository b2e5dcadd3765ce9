/*
 * Reads every phone entry from the device's contacts provider on an io thread and merges each into
 * the app's store, keyed by the device contact id with a 'local:' prefix. A contact with several
 * numbers gives several rows, each adding its number to the same stored contact.
 */
package app.client.core.manager;

import android.database.Cursor;
import android.provider.ContactsContract;

import common.core.lib.logging.Logger;
import common.core.lib.platform.ContactsSupport;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.util.AppUtils;

import io.reactivex.schedulers.Schedulers;

/**
 * Copies the device's own contacts with a phone number into the app's store.
 */
public class LocalContactsManager {

    private static LocalContactsManager instance;

    public static synchronized LocalContactsManager getInstance() {
        if (instance == null) {
            instance = new LocalContactsManager();
        }
        return instance;
    }

    public void reloadContacts() {
        // Nothing is read when ContactsSupport reports no support.
        if (!ContactsSupport.isSupported()) {
            return;
        }
        Schedulers.io().scheduleDirect(() -> {
            DatabaseHelper db = ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper();
            // Try-with-resources closes the cursor even when a row throws; an error ends the
            // remaining rows and is only logged.
            try (Cursor cursor = AppUtils.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // For example, device contact 42 is stored as 'local:42', so repeated reloads
                    // find and extend it rather than adding a duplicate.
                    String id = "local:" + cursor.getString(0);
                    Contact contact = db.findContact(id);
                    if (contact == null) {
                        contact = new Contact();
                        contact.setId(id);
                        // The name is set only when the contact is created, so a renamed device
                        // contact keeps its stored name.
                        contact.setName(cursor.getString(1));
                    }
                    // Duplicate numbers are skipped, but numbers removed from the device stay.
                    if (!contact.getNumbers().contains(cursor.getString(2))) {
                        contact.getNumbers().add(cursor.getString(2));
                    }
                    // Saved for every row, even when nothing changed.
                    db.saveContact(contact);
                }
            } catch (Exception e) {
                Logger.error("LocalContactsManager", "Device contacts not read", e);
            }
        });
    }
}
