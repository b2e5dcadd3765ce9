/*
 * Binds each conference participant's display name and presence into item_participant rows. On
 * every bind the presence is found by matching the contact's JID against the presence list. The
 * result goes to PresenceManager2, which renders it into the presence text view. Both lists are
 * held by reference, so the caller updates them and then notifies the adapter.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.manager.PresenceManager2;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

import java.util.List;

/**
 * The participants of a conference call with their presence.
 */
public class ConferenceParticipantsRecyclerAdater extends RecyclerView.Adapter<ConferenceParticipantsRecyclerAdater.ViewHolder> {

    private final Context context;
    private final List<Contact> participants;
    private final List<PresenceBean> presences;

    public ConferenceParticipantsRecyclerAdater(Context context, List<Contact> participants, List<PresenceBean> presences) {
        this.context = context;
        this.participants = participants;
        this.presences = presences;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_participant, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Contact contact = participants.get(position);
        holder.name.setText(AppUtils.getDisplayName(contact));
        PresenceBean presence = null;
        // Scans the whole list, so if several entries share the JID the last one wins. A contact
        // with no JID, or with no match, keeps null.
        for (PresenceBean candidate : presences) {
            if (contact.getJid() != null && contact.getJid().equals(candidate.getJid())) {
                presence = candidate;
            }
        }
        // Null is passed when no presence matched.
        PresenceManager2.getInstance().showPresence(holder.presence, presence, true);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView presence;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.participant_name);
            presence = itemView.findViewById(R.id.participant_presence);
        }
    }
}
