/*
 * Looks up a chat address in CallSessionManager and publishes the matching contact for the screen.
 */
package app.client.core.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.client.core.manager.CallSessionManager;

import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.datamodel.db.Contact;

/**
 * The contact of the conversation on screen; a chat address not known on the device gives a
 * contact with just that address.
 */
public class ContactViewModel extends ViewModel {

    private final MutableLiveData<ContactInfo> contactInfo = new MutableLiveData<>();

    public LiveData<ContactInfo> getContactInfo(String jid) {
        // The lookup runs on the calling thread and setValue below must run on the main thread, so
        // call this from the main thread.
        Contact contact = CallSessionManager.getInstance().getContact(jid);
        ContactInfo info;
        if (contact != null) {
            info = CallSessionManager.getInstance().toContactInfo(contact);
        } else {
            // An unknown address still gives a ContactInfo holding only the jid, so observers
            // never get null from here.
            info = new ContactInfo();
            info.setJid(jid);
        }
        contactInfo.setValue(info);
        return contactInfo;
    }
}
