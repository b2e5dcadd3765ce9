/*
 * Specialises the token field for contacts. Each token is written as the contact's name, falling
 * back to the chat address and then the phone number. Each added token rechecks the count against
 * the limit to choose the text colour.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;

import common.core.lib.model.contact.ContactInfo;

/**
 * The recipients field of a new chat: contacts as tokens, written by name. Past the token limit
 * the text takes the limit colour.
 */
public class ContactsCompletionView extends TokenCompleteTextView<ContactInfo> {

    private int maxTokenLimit = Integer.MAX_VALUE;
    private int messageType;
    private int defaultTextColor;
    private int limitColor;

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultTextColor = getCurrentTextColor();
        // The limit colour starts equal to the default, so passing the limit changes nothing until
        // setLimitColor is called.
        limitColor = defaultTextColor;
    }

    @Override
    protected String tokenText(ContactInfo contact) {
        if (contact.getName() != null) {
            return contact.getName();
        }
        return contact.getJid() != null ? contact.getJid() : contact.getPhoneNumber();
    }

    @Override
    public void addObject(ContactInfo contact) {
        super.addObject(contact);
        // Checked after the token is stored, and only above the limit: with a limit of 2, the
        // third token turns the text the limit colour.
        setTextColor(getObjects().size() > maxTokenLimit ? limitColor : defaultTextColor);
    }

    public void setMaxTokenLimit(int maxTokenLimit) {
        this.maxTokenLimit = maxTokenLimit;
    }

    /**
     * The kind of chat the recipients are for (e.g. 16 SMS).
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
        setTextColor(defaultTextColor);
    }

    public void setLimitColor(int limitColor) {
        this.limitColor = limitColor;
    }
}
