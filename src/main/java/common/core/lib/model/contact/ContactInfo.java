/*
 * A mutable set of contact fields filled through setters, with getName deriving a name when no
 * display name was set. It is Serializable, so every field, including those that only have
 * setters, travels with the object.
 */
package common.core.lib.model.contact;

import org.belrito.iris.util.AppUtils;

import java.io.Serializable;

/**
 * A directory or XSI contact: ids, name, addresses and numbers.
 */
public class ContactInfo implements Serializable {

    /**
     * userId, impId, jid and contactId are separate ids kept exactly as given; nothing here links
     * or checks them against each other.
     */
    private String userId;
    private String impId;
    private String jid;
    private String contactId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String company;
    private String department;
    private String imageUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * The display name; an entry with only first and last names is named by them.
     */
    public String getName() {
        // displayName wins when set. Otherwise, if either name part exists, AppUtils.buildFullName
        // joins them; a set firstName with a null lastName still goes to buildFullName along with
        // the null. With all three null the result is null.
        if (displayName == null && (firstName != null || lastName != null)) {
            return AppUtils.buildFullName(firstName, lastName);
        }
        return displayName;
    }

    /**
     * Setting the display name back to null brings back the first and last name fallback in
     * getName.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
