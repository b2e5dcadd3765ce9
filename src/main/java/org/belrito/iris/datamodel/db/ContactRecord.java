/*
 * An immutable pair of an e-mail address and a phone number, both set at construction and only
 * read afterward.
 */
package org.belrito.iris.datamodel.db;

/**
 * The addresses a conversation reaches a contact by: e-mail or phone number.
 */
public class ContactRecord {

    private final String email;
    private final String phoneNumber;

    public ContactRecord(String email, String phoneNumber) {
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
