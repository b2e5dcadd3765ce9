/*
 * Carries one chat message as plain fields with getters and setters, and is serialized whole so it
 * can travel in fragment arguments, as ChatPagerFragment and ContactProfileFragment do. The copy
 * constructor duplicates every field; the two member lists get new ArrayLists, but the JID and
 * Member objects inside are shared with the source. Some fields (customType, participant, the
 * guest names) have no setter and lang has no getter, so those change only by copying another bean
 * or by deserialization.
 */
package org.belrito.iris.datamodel.db;

import app.client.core.model.ChatItem;

import com.belrito.android.umslibrary.model.JID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat message as stored on the device and sent to the server. Types: chat, groupchat,
 * groupchatad, groupalias, groupbroadcast, groupalert, SMS.
 */
public class MessageBean implements ChatItem, Serializable {

    private String msgId;
    private String windowId;
    private String type;
    private String customType;
    private String from;
    private String to;
    private String body;
    private String lang;
    private String participant;
    private String contactId;
    private String domain;
    private String guestFirst;
    private String guestLast;
    private long createdTs;
    private boolean isSender;
    /**
     * Both lists start empty rather than null, so the getters return null only if setMembers was
     * handed null.
     */
    private List<JID> members = new ArrayList<>();
    private List<Member> memberList = new ArrayList<>();

    public MessageBean() {
    }

    public MessageBean(MessageBean other) {
        msgId = other.msgId;
        windowId = other.windowId;
        type = other.type;
        customType = other.customType;
        from = other.from;
        to = other.to;
        body = other.body;
        lang = other.lang;
        participant = other.participant;
        contactId = other.contactId;
        domain = other.domain;
        guestFirst = other.guestFirst;
        guestLast = other.guestLast;
        createdTs = other.createdTs;
        isSender = other.isSender;
        // New lists but the same elements: adding to or removing from the copy's list leaves the
        // source's list untouched, while the element objects themselves are shared.
        members = new ArrayList<>(other.members);
        memberList = new ArrayList<>(other.memberList);
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getParticipant() {
        return participant;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in this bean.
     */
    public List<JID> getMembers() {
        return members;
    }

    /**
     * Keeps the caller's list itself without copying it; ContactProfileFragment.openChat passes a
     * fresh empty one.
     */
    public void setMembers(ArrayList<JID> members) {
        this.members = members;
    }

    /**
     * Also the live list; nothing in this class fills it except the copy constructor.
     */
    public List<Member> getMemberList() {
        return memberList;
    }
}
