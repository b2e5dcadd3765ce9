/*
 * Stores and reads chat messages through the app's database and tells listeners after each write.
 * saveMessage, updateReadState and deleteMessages each call notifyChange, which dispatches the
 * conversation's message-update URI to every registered ContentObserver and sends a local
 * unread-count broadcast. Observers are held under a key chosen by the caller until they are
 * removed.
 */
package app.client.core.manager;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversations kept on the device: messages with their read state. Observers are told of
 * every change through the message-update content URI of the conversation.
 */
public class ChatManager {

    private static ChatManager instance;

    /**
     * One observer per key; adding under an existing key replaces the earlier observer.
     */
    private final Map<String, ContentObserver> observers = new ConcurrentHashMap<>();

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    private static DatabaseHelper db() {
        return ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper();
    }

    public void addObserver(String key, ContentObserver observer) {
        observers.put(key, observer);
    }

    public void removeObserver(String key) {
        observers.remove(key);
    }

    private void notifyChange(String windowId) {
        // The URI is the messageupdate string resource plus '/' and the conversation id, so
        // observers can tell conversations apart.
        Uri uri = Uri.parse(AppUtils.getAppContext().getString(R.string.messageupdate) + "/" + windowId);
        for (ContentObserver observer : observers.values()) {
            // Observers are called directly on the calling thread, not through a ContentResolver.
            observer.dispatchChange(false, uri);
        }
        LocalBroadcastManager.getInstance(AppUtils.getAppContext())
                .sendBroadcast(new Intent("connect.message.UPDATE_UNREAD_COUNT"));
    }

    /**
     * Keeps the message on the device. A new conversation's first message gets its conversation
     * id here: a one-to-one or SMS message is filed under its recipient, any other under an id of
     * its own. The user's own one-to-one or SMS message is held with its recipient.
     */
    public void saveMessage(MessageBean message) {
        // The type is compared ignoring case, so 'Chat' or 'sms' also count as one-to-one.
        boolean single = "chat".equalsIgnoreCase(message.getType()) || "SMS".equalsIgnoreCase(message.getType());
        if (message.getWindowId() == null) {
            // For example, a chat with no window id that is addressed to a recipient is filed
            // under that recipient's address, while a group message gets a random UUID; a window
            // id already set is kept.
            message.setWindowId(single && message.getTo() != null ? message.getTo() : UUID.randomUUID().toString());
        }
        if (single && message.isSender() && message.getTo() != null) {
            message.setContactId(message.getTo());
        }
        db().saveMessage(message);
        notifyChange(message.getWindowId());
    }

    /**
     * The stored message with the id; null when there is none (or no id).
     */
    public MessageBean getMessage(String msgId) {
        return msgId != null ? db().getMessageById(msgId) : null;
    }

    public List<MessageBean> getChatWindows() {
        return db().getChatWindows();
    }

    public int getUnreadCount() {
        return db().getUnreadCount(null);
    }

    public int getUnreadCount(String windowId) {
        return db().getUnreadCount(windowId);
    }

    /**
     * State 2 marks the conversation read, any other state unread.
     */
    public void updateReadState(String windowId, int state) {
        // For example, state 1 marks the conversation unread.
        db().setRead(windowId, state == 2);
        notifyChange(windowId);
    }

    public int deleteMessages(String windowId) {
        int count = db().deleteMessages(windowId);
        notifyChange(windowId);
        return count;
    }

    /**
     * Removes the conversation from the recent list; true when it is gone from the device.
     */
    public boolean deleteRecent(String windowId) {
        db().deleteMessages(windowId);
        // Reads back at most one message of the conversation; an empty result means nothing of it
        // is left.
        return db().getThreadMessages(windowId, 1, null).isEmpty();
    }
}
