/*
 * Binds a conversation's messages into item_chat_message rows, with outgoing ones on the end side
 * and the sender and time under the decoded body. The item list is held by reference, so clear and
 * addItems change the caller's list and redraw every row. One click listener serves both the whole
 * row and the sender line. Each is tagged with the message so the listener can read it back.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.manager.MessageEncoder;
import app.client.core.model.ChatItem;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a conversation, the user's own on the right. A tap on a row goes to the click
 * listener with the message as the view's tag; rows matching the search text are highlighted.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    private final Context context;
    /**
     * Shared with the caller and not copied.
     */
    private final ArrayList<ChatItem> items;
    private final String queryString;
    private final View.OnClickListener clickListener;

    public ChatAdapter(Context context, ArrayList<ChatItem> items, String queryString, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.queryString = queryString;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatItem item = items.get(position);
        // Only MessageBean items are bound; for other chat items the row's views are not touched.
        if (!(item instanceof MessageBean)) {
            return;
        }
        MessageBean message = (MessageBean) item;
        boolean outgoing = AppUtils.isOutgoing(message);
        holder.body.setText(MessageEncoder.decode(message.getBody()));
        // For a contact's message sent at 9:05, this shows that contact's display name, a middle
        // dot and the time in the device's 12- or 24-hour format.
        holder.meta.setText((outgoing ? context.getString(R.string.me) : AppUtils.getContactDisplayName(message.getFrom()))
                + " · " + DateFormat.getTimeFormat(context).format(message.getCreatedTs()));
        ((LinearLayout) holder.itemView).setGravity(outgoing ? Gravity.END : Gravity.START);
        // Matches the raw stored body, before decoding, ignoring case: the query "Lunch"
        // highlights the body "see you at lunch". A null or empty query highlights nothing.
        boolean highlighted = queryString != null && !queryString.isEmpty() && message.getBody() != null
                && message.getBody().toLowerCase().contains(queryString.toLowerCase());
        // The highlight colour takes precedence over the outgoing and incoming colours.
        holder.body.setBackgroundColor(BrandingHelper.getBrandedColor(context,
                highlighted ? R.color.CellSelectedBackground : outgoing ? R.color.SecondaryBackground : R.color.TertiaryBackground));
        holder.itemView.setTag(message);
        holder.itemView.setOnClickListener(clickListener);
        // the sender's line opens the sender's profile
        holder.meta.setTag(message);
        holder.meta.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<ChatItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Only triggers a full rebind; the adapter keeps no selection state of its own.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView body;
        final TextView meta;

        ViewHolder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.message_body);
            meta = itemView.findViewById(R.id.chatProfile);
        }
    }
}
