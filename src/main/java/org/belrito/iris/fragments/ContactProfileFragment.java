/*
 * Builds the profile in onCreateView from the ContactInfo that loadContact finds, reusing the
 * fragment_details layout for the title, a text block, and call and chat buttons. A call goes
 * straight to CallDialer unless the stored contact has two or more numbers; then a
 * SelectNumberFragment opens with this fragment as its target, and the pick returns through
 * onActivityResult under REQUEST_NUMBER. The chat button builds a one-to-one MessageBean and hands
 * it to HomeScreenActivity.openMessage, closing the dialog first when shown as one. Subclasses
 * reuse the class unchanged or override loadContact.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.client.core.manager.CallDialer;
import app.client.core.manager.CallSessionManager;
import app.client.core.manager.PresenceManager2;

import com.broadcloudpbx.connect.R;

import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.SelectNumberListItem;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;

/**
 * A contact's profile, from the "contactId" (device store) or "contactInfo" (directory)
 * argument: name, numbers, e-mail and presence, with buttons to call and to chat.
 */
public class ContactProfileFragment extends DialogFragment {
    public static final String TAG = ContactProfileFragment.class.getSimpleName();
    /**
     * Request code that ties the select-number result to this fragment; onActivityResult ignores
     * any other.
     */
    private static final int REQUEST_NUMBER = 7;

    /** The contact to show. */
    protected ContactInfo loadContact() {
        Bundle args = getArguments();
        // Without arguments there is nothing to look up, and the view shows the unable-to-process
        // text.
        if (args == null) {
            return null;
        }
        // a stored contact shows as stored; one that is not (e.g. a group's member) as handed in
        Contact contact = CallSessionManager.getInstance().findContact(args.getString("contactId"));
        // A stored contact wins even when contactInfo is also given, and contactInfo beats
        // guestDisplayName.
        if (contact == null && args.getSerializable("contactInfo") != null) {
            return (ContactInfo) args.getSerializable("contactInfo");
        }
        if (contact == null && args.getString("guestDisplayName") != null) {
            // a room's guest has no contact: the name the room knows is shown
            ContactInfo guest = new ContactInfo();
            guest.setDisplayName(args.getString("guestDisplayName"));
            return guest;
        }
        // If nothing matched the result is null, which onCreateView shows as the unable-to-process
        // title.
        return contact != null ? CallSessionManager.getInstance().toContactInfo(contact) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        ContactInfo contact = loadContact();
        // The rest of the layout stays as inflated: the buttons keep their default state and get
        // no listeners.
        if (contact == null) {
            ((TextView) view.findViewById(R.id.details_title)).setText(R.string.unable_to_process);
            return view;
        }
        ((TextView) view.findViewById(R.id.details_title)).setText(contact.getName());
        TextView details = view.findViewById(R.id.details_text);
        StringBuilder text = new StringBuilder();
        // Missing fields are skipped; for example a phone and a JID with no e-mail give two lines.
        for (String line : new String[]{contact.getPhoneNumber(), contact.getEmail(), contact.getJid()}) {
            if (line != null) {
                text.append(line).append('\n');
            }
        }
        // trim drops the newline after the last line; with no fields at all the text is empty.
        details.setText(text.toString().trim());
        if (contact.getJid() != null) {
            // The presence view is inserted at index 2 of the text's parent, which needs at least
            // two children already there.
            TextView presence = new TextView(requireContext());
            PresenceManager2.getInstance().showPresence(presence, PresenceManager2.getInstance().getPresence(contact.getJid()), true);
            ((ViewGroup) details.getParent()).addView(presence, 2);
        }
        View call = view.findViewById(R.id.details_call);
        // The call button is disabled, not hidden, when CallDialer finds no way to dial the
        // contact; the listener is set either way.
        call.setEnabled(CallDialer.getInstance().hasDialingServices(contact));
        call.setOnClickListener(v -> callContact(contact));
        View chat = view.findViewById(R.id.details_chat);
        // Chat needs a JID, so a contact without one gets no chat button.
        chat.setVisibility(contact.getJid() != null ? View.VISIBLE : View.GONE);
        chat.setOnClickListener(v -> openChat(contact));
        return view;
    }

    /**
     * A contact with more than one number is called on the number picked in the select-number
     * dialog; the pick comes back to onActivityResult.
     */
    private void callContact(ContactInfo contact) {
        Contact stored = CallSessionManager.getInstance().getContactFor(contact);
        // A contact that is not in the store, or one with zero or one number, is dialed directly
        // through dialContact.
        if (stored == null || stored.getNumbers().size() < 2) {
            CallDialer.getInstance().dialContact(requireActivity(), contact, 1);
            return;
        }
        ArrayList<SelectNumberListItem> numbers = new ArrayList<>();
        for (String number : stored.getNumbers()) {
            // Each number is labelled by comparing it with the stored work and mobile phone, and
            // anything else is other; if a number matches both, work wins.
            int label = number.equals(stored.getWorkPhone()) ? R.string.work
                    : number.equals(stored.getMobilePhone()) ? R.string.mobile : R.string.other_number;
            numbers.add(new SelectNumberListItem(getString(label), number));
        }
        Bundle args = new Bundle();
        args.putString("title", contact.getName());
        args.putParcelableArrayList("numbers", numbers);
        SelectNumberFragment select = new SelectNumberFragment();
        select.setArguments(args);
        // The target and request code are what onActivityResult checks when the result comes back.
        select.setTargetFragment(this, REQUEST_NUMBER);
        select.show(requireFragmentManager(), SelectNumberFragment.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data does nothing.
        if (requestCode == REQUEST_NUMBER && resultCode == Activity.RESULT_OK && data != null) {
            SelectNumberListItem picked = data.getParcelableExtra("number");
            // The picked item must be in the "number" extra; if it is absent, picked is null and
            // getNumber throws.
            CallDialer.getInstance().dial(requireActivity(), picked.getNumber(), 1);
        }
    }

    /**
     * Opens the conversation with the contact.
     */
    private void openChat(ContactInfo contact) {
        MessageBean message = new MessageBean();
        // For a one-to-one chat the window, the recipient and the contact id are all the contact's
        // JID.
        message.setWindowId(contact.getJid());
        message.setTo(contact.getJid());
        message.setContactId(contact.getJid());
        message.setType("chat");
        // A new empty list, since a direct chat has no room members.
        message.setMembers(new ArrayList<>());
        // Only a dialog is dismissed; an embedded profile stays in place while the conversation
        // opens.
        if (getShowsDialog()) {
            dismiss();
        }
        ((HomeScreenActivity) requireActivity()).openMessage(message);
    }
}
