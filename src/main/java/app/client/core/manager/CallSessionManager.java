/*
 * Finds stored contacts for the calling and chat screens by any key (contact id, chat address or
 * number) and converts them to and from ContactInfo. findContact checks a cache keyed by the
 * lookup string before asking the database, and caches hits only. Every write through addNumber or
 * linkContact clears the whole cache, so later lookups see the saved contact. getContactFor tries
 * id, then address, then number, and builds an unstored contact for another user's address.
 * clearSession and reconnect drop the cache as well.
 */
package app.client.core.manager;

import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;

import common.core.lib.logging.Logger;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contacts the calling and chat screens look up, by id, chat address or number, from the
 * device's store with a cache in front.
 */
public class CallSessionManager {

    private static CallSessionManager instance;

    /**
     * Keyed by whatever string was looked up, so one contact can sit under several keys.
     */
    private final Map<String, Contact> cache = new ConcurrentHashMap<>();

    public static synchronized CallSessionManager getInstance() {
        if (instance == null) {
            instance = new CallSessionManager();
        }
        return instance;
    }

    /**
     * Fetched on each use from the application object, which must be an IrisApp.
     */
    private static DatabaseHelper db() {
        return ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper();
    }

    public Contact findContact(String key) {
        if (key == null) {
            return null;
        }
        // For example, the first lookup of a number reads the database and caches the result; a
        // second lookup returns the cached Contact even if the database has changed since, until
        // something clears the cache.
        Contact contact = cache.get(key);
        if (contact == null) {
            contact = db().findContact(key);
            if (contact != null) {
                cache.put(key, contact);
            }
        }
        return contact;
    }

    public Contact getContact(String jid) {
        return findContact(jid);
    }

    public Contact getSmsContact(String number) {
        return findContact(number);
    }

    public List<Contact> getContactsByNumber(String number) {
        return db().getContactsByNumber(number);
    }

    /**
     * The stored contact for the entry. Another user found only in the directory gets a contact
     * of its own, which is not stored.
     */
    public Contact getContactFor(ContactInfo info) {
        // The first non-null result wins, in the order id, chat address, number; findContact
        // returns null for a null key, so missing fields are simply skipped.
        Contact contact = findContact(info.getContactId());
        if (contact == null) {
            contact = findContact(info.getJid());
        }
        if (contact == null) {
            contact = findContact(info.getPhoneNumber());
        }
        // The user's own address never gets a made-up contact, so the user's entry yields null
        // when nothing is stored for it.
        if (contact == null && info.getJid() != null && !info.getJid().equals(SessionManager.getInstance().getUserJid())) {
            contact = new Contact();
            contact.setId(info.getJid());
            contact.setJid(info.getJid());
            contact.setName(info.getName());
            contact.setEmail(info.getEmail());
            if (info.getPhoneNumber() != null) {
                contact.getNumbers().add(info.getPhoneNumber());
            }
        }
        return contact;
    }

    public String getContactKey(ContactInfo info) {
        // Same precedence as getContactFor: id, then chat address, then number; null only when all
        // three are null.
        if (info.getContactId() != null) {
            return info.getContactId();
        }
        return info.getJid() != null ? info.getJid() : info.getPhoneNumber();
    }

    public ContactInfo toContactInfo(Contact contact) {
        ContactInfo info = new ContactInfo();
        info.setContactId(contact.getId());
        info.setJid(contact.getJid());
        info.setImpId(contact.getImpId());
        info.setDisplayName(AppUtils.getDisplayName(contact));
        info.setFirstName(contact.getFirstName());
        info.setLastName(contact.getLastName());
        info.setEmail(contact.getEmail());
        if (!contact.getNumbers().isEmpty()) {
            // Only the first stored number is carried over, so a contact with two numbers gives a
            // ContactInfo holding just the first.
            info.setPhoneNumber(contact.getNumbers().get(0));
        }
        return info;
    }

    public ArrayList<ContactInfo> getContactInfos(List<Contact> contacts) {
        ArrayList<ContactInfo> infos = new ArrayList<>();
        for (Contact contact : contacts) {
            infos.add(toContactInfo(contact));
        }
        return infos;
    }

    /**
     * The entry that can be chatted with (has a chat address), else the first one.
     */
    public ContactInfo getBestContactInfo(ArrayList<ContactInfo> infos) {
        for (ContactInfo info : infos) {
            if (info.getJid() != null) {
                return info;
            }
        }
        // Null for an empty list.
        return infos.isEmpty() ? null : infos.get(0);
    }

    public ContactInfo getCurrentContact() {
        return AppConfigManager.getInstance().getCurrentContact();
    }

    /**
     * A contact for a number that none of the user's contacts has; it is not stored.
     */
    public Contact createContact(String number) {
        Contact contact = new Contact();
        contact.setId(number);
        contact.getNumbers().add(number);
        return contact;
    }

    /**
     * Adds the number to the stored contact; a contact that is not stored (e.g. one found only in
     * the directory) is left as it is.
     */
    public void addNumber(Contact contact, String number) {
        // A null contact, or a number it already has, changes nothing and leaves the cache as it
        // is.
        if (contact != null && !contact.getNumbers().contains(number)) {
            contact.getNumbers().add(number);
            db().saveContact(contact);
            // The whole cache is dropped because the changed contact may be cached under several
            // keys.
            cache.clear();
        }
    }

    public ContactRecord getRecordFor(ContactInfo info) {
        return new ContactRecord(info.getEmail(), info.getPhoneNumber());
    }

    /**
     * Keeps the record's number on the contact with that chat address, creating it if needed.
     */
    public void linkContact(ContactRecord record, String jid) {
        Contact contact = findContact(jid);
        if (contact == null) {
            contact = new Contact();
            contact.setId(jid);
            contact.setJid(jid);
        }
        // The record's email replaces the contact's, even when the record's email is null.
        contact.setEmail(record.getEmail());
        if (record.getPhoneNumber() != null && !contact.getNumbers().contains(record.getPhoneNumber())) {
            contact.getNumbers().add(record.getPhoneNumber());
        }
        // Saved whether it was found or just made, then the cache is cleared so the next
        // findContact reads the stored version.
        db().saveContact(contact);
        cache.clear();
    }

    /**
     * Forgets the looked-up contacts after the user was idle.
     */
    public void clearSession() {
        Logger.info("CallSessionManager", "Contact cache cleared");
        cache.clear();
    }

    /**
     * Back on line: contacts are looked up afresh and the call settings reloaded.
     */
    public void reconnect() {
        cache.clear();
        // The cache is cleared before CallController2 is asked to refresh the call settings.
        CallController2.getInstance().refreshCallSettings();
    }
}
