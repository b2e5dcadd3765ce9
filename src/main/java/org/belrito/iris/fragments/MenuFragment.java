/*
 * Builds the messages list from ChatManager's chat windows, loaded through ListScreenFragment.
 * title() names a conversation: a room is named by its owner, several group types get fixed names,
 * and anything else gets a contact's display name. Both the filter and the rows use that name. The
 * list reloads when the filter changes, when the screen resumes, and when ChatManager's observer
 * fires while the screen is resumed. A tap opens the conversation through HomeScreenActivity,
 * after rewriting room windows so they open as the owner's.
 */
package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.client.core.manager.ChatManager;
import app.client.core.manager.MessageEncoder;
import app.client.core.manager.RoomStatusManager;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages screen: one row per conversation with its latest message and unread count; a tap
 * opens the conversation. Filtering keeps the rows whose name or text contains the search text.
 */
public class MenuFragment extends ListScreenFragment<MessageBean> {
    public static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Already trimmed and lower-cased by filter(), so loadItems() only lower-cases the text it
     * compares.
     */
    private String filterText = "";
    private boolean refreshOnResume;
    private boolean searchActive;

    @Override
    protected String getTitle() {
        return getString(R.string.messages);
    }

    private String peer(MessageBean message) {
        // The other side of the conversation: the recipient of an outgoing message, the sender of
        // an incoming one.
        return AppUtils.isOutgoing(message) ? message.getTo() : message.getFrom();
    }

    /**
     * The room a room conversation is held in; null for other conversations.
     */
    private UcApi.Room roomOf(MessageBean window) {
        // The window id doubles as the room id. The result is also null when no room is found
        // under it.
        return "groupchat".equalsIgnoreCase(window.getType()) ? RoomStatusManager.getInstance().findRoom(window.getWindowId()) : null;
    }

    /**
     * The conversation's name, as the conversation's own title gives it.
     */
    private String title(MessageBean window) {
        // String.valueOf turns a null type into the text "null", so none of the comparisons below
        // throw, and none of them match.
        String type = String.valueOf(window.getType());
        UcApi.Room room = roomOf(window);
        if (room != null) {
            // Your own room reads as my_room. Anyone else's is named after its owner.
            return room.ownerJid.equals(SessionManager.getInstance().getUserJid()) ? getString(R.string.my_room)
                    : getString(R.string.others_room, AppUtils.getContactDisplayName(room.ownerJid));
        } else if ("groupalias".equalsIgnoreCase(type)) {
            return getString(R.string.group_messaging);
        } else if ("groupchatad".equalsIgnoreCase(type)) {
            return getString(R.string.group_chat);
        } else if (("groupbroadcast".equalsIgnoreCase(type) || "groupalert".equalsIgnoreCase(type)) && AppUtils.isOutgoing(window)) {
            return getString(AppUtils.isCompanyBroadcast(window.getTo()) ? R.string.company_broadcast : R.string.broadcast);
        }
        // The contact id is used when present, except for SMS windows, which always show the peer.
        // For example, an incoming SMS with contact id X is still named after its sender.
        return AppUtils.getContactDisplayName(window.getContactId() != null && !"SMS".equalsIgnoreCase(type)
                ? window.getContactId() : peer(window));
    }

    @Override
    protected List<MessageBean> loadItems() {
        List<MessageBean> windows = new ArrayList<>();
        for (MessageBean window : ChatManager.getInstance().getChatWindows()) {
            String name = String.valueOf(title(window));
            // An empty filter keeps every window. Otherwise a window matches when its name or its
            // raw body contains the filter. For example, filter "ann" keeps a window titled "Anna
            // Lee".
            if (filterText.isEmpty() || name.toLowerCase().contains(filterText)
                    || String.valueOf(window.getBody()).toLowerCase().contains(filterText)) {
                windows.add(window);
            }
        }
        return windows;
    }

    @Override
    protected String describe(MessageBean window) {
        int unread = ChatManager.getInstance().getUnreadCount(window.getWindowId());
        String row = title(window) + ": " + MessageEncoder.decode(window.getBody());
        // Windows with no unread messages show the plain "title: text" row.
        return unread > 0 ? getString(R.string.unread_row, row, unread) : row;
    }

    /**
     * Above the conversations, a button opens a new chat.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button newChat = new Button(requireContext());
        newChat.setId(R.id.new_chat);
        newChat.setText(R.string.new_message);
        // The root must be a ViewGroup. Index 1 places the button after the root's first child.
        newChat.setOnClickListener(v -> ((HomeScreenActivity) requireActivity()).launchChatFragment(true, 2, null));
        ((ViewGroup) view).addView(newChat, 1);
    }

    /**
     * A room opens as its owner's, whoever sent its newest message.
     */
    @Override
    protected void onItemClicked(MessageBean window) {
        UcApi.Room room = roomOf(window);
        if (room != null) {
            // The fields below are set on a new MessageBean built from the row's, so the setters
            // leave the row's item alone. Clearing msgId and isSender makes the opened
            // conversation start from the owner rather than from whoever posted last.
            window = new MessageBean(window);
            window.setMsgId(null);
            window.setIsSender(false);
            window.setFrom(room.ownerJid);
            window.setTo(SessionManager.getInstance().getUserJid());
            window.setContactId(room.ownerJid);
        }
        ((HomeScreenActivity) requireActivity()).openMessage(window);
    }

    /** Reloads the list when a conversation changes on the device. */
    private final ContentObserver chatObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause under the same TAG. Changes made
        // while paused are picked up by the reload below.
        ChatManager.getInstance().addObserver(TAG, chatObserver);
        // what arrived while the list was not shown (e.g. fetched in the background) shows now
        refreshOnResume = false;
        reload();
    }

    @Override
    public void onPause() {
        ChatManager.getInstance().removeObserver(TAG);
        super.onPause();
    }

    public void filter(String text) {
        // A null filter becomes empty. For example, "  Ann " becomes "ann".
        filterText = text != null ? text.trim().toLowerCase() : "";
        reload();
    }

    public void refresh() {
        reload();
    }

    public void setRefreshOnResume(boolean refreshOnResume) {
        this.refreshOnResume = refreshOnResume;
    }

    public void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
        // Leaving search drops the filter and reloads the full list.
        if (!searchActive) {
            filter("");
        }
    }

    public void setMenuSelected(boolean selected) {
        refreshSelection(selected);
    }

    /**
     * Without a selection no row stays marked.
     */
    public void refreshSelection(boolean selected) {
        // Only a deselection clears the marked rows. Selecting does nothing here.
        if (!selected && getListView() != null) {
            getListView().clearChoices();
        }
    }

    public void updateReadState(String windowId, int state) {
        // The arguments are not used. The whole list is reloaded, and the read state comes from
        // ChatManager's unread counts.
        reload();
    }

    public void removeRecent(String windowId) {
        reload();
    }

    public void clearData() {
        // The entries are cleared first. The rows then come back from ChatManager when the reload
        // finishes.
        getItems().clear();
        reload();
    }

    public void setListVisible(boolean visible) {
        // Before the view exists, this does nothing.
        if (getListView() != null) {
            getListView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
