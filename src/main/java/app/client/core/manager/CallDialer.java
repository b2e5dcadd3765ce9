/*
 * Turns a screen's request into a call to a plain number, a contact or a contact's room. Number
 * and contact calls first go through dialByPhone, which hands the number to the device dialer when
 * the outgoing call option is 1 and then ends the request. Otherwise each path builds a Call with
 * its participant list, starts the call handler for the activity and only then passes the call to
 * CallController2. dialContact sends a contact with the user's own chat address to dialRoom
 * instead. The remaining methods are queries over CallController2, RoomStatusManager and a
 * contact's number, plus a held pull-call number.
 */
package app.client.core.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;

import common.core.lib.logging.Logger;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.datamodel.db.Contact;

/**
 * Places the calls the screens ask for: a number, a contact or a room. Call types: 1 voice,
 * 2 video.
 */
public class CallDialer {

    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static CallDialer instance;

    /**
     * Only stored and handed back through the accessors; nothing in this class dials it.
     */
    private String pullCallNumber;

    public static synchronized CallDialer getInstance() {
        if (instance == null) {
            instance = new CallDialer();
        }
        return instance;
    }

    public void dial(Activity activity, String number, int callType) {
        // When dialByPhone took the number, no VoIP call is built at all.
        if (dialByPhone(activity, number)) {
            return;
        }
        Call call = new Call(number, callType);
        // the number called is the call's first participant
        ContactInfo callee = new ContactInfo();
        callee.setPhoneNumber(number);
        callee.setDisplayName(number);
        call.getRemoteContactInfosList().add(callee);
        // Every dialing path here starts the activity's call handler before startCall.
        CallController2.getInstance().getCallHandler(activity).start();
        CallController2.getInstance().startCall(call);
    }

    /**
     * A call to the user's own contact goes to the user's room.
     */
    public void dialContact(Activity activity, ContactInfo contact, int callType) {
        String ownJid = SessionManager.getInstance().getUserJid();
        // Both null checks matter: a null own address or a null contact skips the room route, and
        // a contact whose address matches goes to its room without dialByPhone being asked.
        if (contact != null && ownJid != null && ownJid.equals(contact.getJid())) {
            dialRoom(activity, contact, callType);
            return;
        }
        if (contact != null && dialByPhone(activity, contact.getPhoneNumber())) {
            return;
        }
        // A contact without a number still reaches here, because dialByPhone returns false for a
        // null number, so the Call is built with that null number.
        Call call = new Call(contact.getPhoneNumber(), callType);
        call.getRemoteContactInfosList().add(contact);
        CallController2.getInstance().getCallHandler(activity).start();
        CallController2.getInstance().startCall(call);
    }

    /**
     * Calls into a contact's room: the room the room list gives for the contact's chat address,
     * else the address itself.
     */
    public void dialRoom(Activity activity, ContactInfo contact, int callType) {
        Call call = new Call(contact.getJid(), callType);
        // the contact's room as the room list knows it, else the contact's own
        String roomId = RoomStatusManager.getInstance().getRoomId(null, contact.getJid());
        // For example, when the room list knows no room for the address, the room id becomes the
        // address itself, the same value as the call's target.
        call.setRoomId(roomId != null ? roomId : contact.getJid());
        call.getRemoteContactInfosList().add(contact);
        CallController2.getInstance().getCallHandler(activity).start();
        CallController2.getInstance().startCall(call);
    }

    /**
     * The overloads for stored contacts convert them with CallSessionManager.toContactInfo, so the
     * participant carries only the contact's first stored number.
     */
    public void dialRoom(Activity activity, Contact contact, int callType) {
        dialRoom(activity, CallSessionManager.getInstance().toContactInfo(contact), callType);
    }

    public void callContact(Activity activity, Contact contact, int callType) {
        // Goes through dialContact, so the own-address room route and dialByPhone both apply.
        dialContact(activity, CallSessionManager.getInstance().toContactInfo(contact), callType);
    }

    /**
     * The contact has an active room to call into.
     */
    public boolean canDialRoom(ContactInfo contact) {
        return RoomStatusManager.getInstance().canCallRoom(contact);
    }

    /**
     * With the phone network chosen as the dialing service (option 1), a call to a number goes to
     * the device's dialer instead of VoIP.
     */
    private boolean dialByPhone(Activity activity, String number) {
        // Any other option, or a null number, returns false and leaves the caller to place a VoIP
        // call.
        if (CallSettings.getInstance().getOutgoingCallOption() != 1 || number == null) {
            return false;
        }
        Logger.info("CallDialer", "Calling through the phone network");
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call; the number is URI-encoded so characters such as '#' survive in the tel: URI.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
        return true;
    }

    /**
     * Video calls go over VoIP, so the account must allow it.
     */
    public boolean isVideoCallSupported(ContactInfo contact) {
        // The contact only has to be non-null; its number and address are not looked at.
        return contact != null && CallController2.getInstance().isVoipEnabled();
    }

    public boolean isDialing() {
        Call call = CallController2.getInstance().getCall();
        // A missing call or a state other than Call.DIALLING gives false.
        return call != null && Call.DIALLING.equals(call.getState());
    }

    /**
     * A contact can be called when it has a number.
     */
    public boolean hasDialingServices(ContactInfo contact) {
        // An empty string counts as no number, the same as null.
        return contact != null && contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty();
    }

    public boolean isVideoEnabled() {
        return CallController2.getInstance().isVoipEnabled();
    }

    public void setPullCallNumber(String number) {
        pullCallNumber = number;
    }

    public String getPullCallNumber() {
        return pullCallNumber;
    }

    public void onActivityPaused() {
        Logger.debug("CallDialer", "Dialling screen paused");
    }
}
