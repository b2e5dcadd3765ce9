/*
 * Wraps one SQLite database with three tables: messages, contacts, and the ids of deleted
 * messages. Objects are stored as Gson JSON in a data column, next to the few columns that queries
 * filter and sort on, and every read parses that JSON back. saveMessage consults the deleted table
 * that deleteMessages fills, so both rely on the same message ids. clear empties all three tables.
 */
package org.belrito.iris.datamodel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The device's store of messages and contacts. Each row keeps the columns that are searched and
 * the whole object as JSON.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "iris.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which drops every table and its
     * rows.
     */
    private static final int VERSION = 2;
    private final Gson gson = new Gson();

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (msg_id TEXT PRIMARY KEY, window_id TEXT, type TEXT, created_ts INTEGER, "
                + "is_read INTEGER DEFAULT 0, data TEXT)");
        db.execSQL("CREATE TABLE contacts (id TEXT PRIMARY KEY, jid TEXT, numbers TEXT, data TEXT)");
        db.execSQL("CREATE TABLE deleted (msg_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change rebuilds the schema from scratch, so stored messages, contacts and
        // deletion records are all lost.
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS deleted");
        onCreate(db);
    }

    /**
     * Stores the message, or updates it keeping its read state; a new message the user sent counts
     * as read. A message the user deleted is not stored again. A message saved without an id (a
     * new conversation's first record) gets one here.
     */
    public void saveMessage(MessageBean message) {
        // The id is set before serialising, so the JSON in data carries the same id as the msg_id
        // column and the deleted check below.
        if (message.getMsgId() == null) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        String[] id = {message.getMsgId()};
        if (DatabaseUtils.queryNumEntries(getReadableDatabase(), "deleted", "msg_id = ?", id) > 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("window_id", message.getWindowId());
        values.put("type", message.getType());
        values.put("created_ts", message.getCreatedTs());
        values.put("data", gson.toJson(message));
        // Tries an update first; is_read is not among these values, which is how an existing row
        // keeps its read state. Only when no row matched is the id and starting read flag added
        // and the message inserted.
        if (getWritableDatabase().update("messages", values, "msg_id = ?", id) == 0) {
            values.put("msg_id", message.getMsgId());
            values.put("is_read", message.isSender() ? 1 : 0);
            getWritableDatabase().insert("messages", null, values);
        }
    }

    private ArrayList<MessageBean> messages(String selection, String[] args, int limit) {
        ArrayList<MessageBean> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("messages", new String[]{"data"}, selection, args, null, null,
                "created_ts ASC", limit > 0 ? String.valueOf(limit) : null)) {
            while (cursor.moveToNext()) {
                result.add(gson.fromJson(cursor.getString(0), MessageBean.class));
            }
        }
        return result;
    }

    public MessageBean getMessageById(String msgId) {
        List<MessageBean> found = messages("msg_id = ?", new String[]{msgId}, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The thread's messages, oldest first; limited to a type when one is given.
     */
    public ArrayList<MessageBean> getThreadMessages(String threadId, int limit, String type) {
        if (type == null) {
            return messages("window_id = ?", new String[]{threadId}, limit);
        }
        return messages("window_id = ? AND type = ?", new String[]{threadId, type}, limit);
    }

    /**
     * The messages of a room, which its owner's conversations are kept under.
     */
    public ArrayList<MessageBean> findRoomMessages(String roomId, String ownerImpId, int limit) {
        // String.valueOf turns a null owner into the text "null", so the query receives that text
        // rather than a null argument.
        return messages("window_id = ? OR window_id = ?", new String[]{roomId, String.valueOf(ownerImpId)}, limit);
    }

    /**
     * The newest message of every conversation, newest conversation first.
     */
    public ArrayList<MessageBean> getChatWindows() {
        ArrayList<MessageBean> result = new ArrayList<>();
        // A correlated subquery keeps, for each window, the rows whose timestamp equals that
        // window's newest. Two messages sharing the newest timestamp both come back.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM messages m WHERE created_ts = "
                + "(SELECT MAX(created_ts) FROM messages WHERE window_id = m.window_id) ORDER BY created_ts DESC", null)) {
            while (cursor.moveToNext()) {
                result.add(gson.fromJson(cursor.getString(0), MessageBean.class));
            }
        }
        return result;
    }

    public int getUnreadCount(String windowId) {
        // A null window counts unread messages across all conversations.
        String selection = windowId == null ? "is_read = 0" : "is_read = 0 AND window_id = ?";
        String[] args = windowId == null ? null : new String[]{windowId};
        try (Cursor cursor = getReadableDatabase().query("messages", new String[]{"COUNT(*)"}, selection, args, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public void setRead(String windowId, boolean read) {
        ContentValues values = new ContentValues();
        values.put("is_read", read ? 1 : 0);
        // Marks every message of the window at once.
        getWritableDatabase().update("messages", values, "window_id = ?", new String[]{windowId});
    }

    /**
     * Deletes the conversation's messages; they are remembered so a later fetch does not bring
     * them back.
     */
    public int deleteMessages(String windowId) {
        // Must run before the delete, since it reads the ids from the rows about to go. OR IGNORE
        // skips ids already recorded instead of failing on the primary key.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO deleted SELECT msg_id FROM messages WHERE window_id = ?",
                new Object[]{windowId});
        // Returns how many message rows were removed.
        return getWritableDatabase().delete("messages", "window_id = ?", new String[]{windowId});
    }

    public void saveContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("id", contact.getId());
        values.put("jid", contact.getJid());
        // Wrapping the list in commas lets LIKE "%,key,%" match whole numbers only. For example,
        // ["123", "456"] is stored as ",123,456,", which "456" matches and "23" does not.
        // getNumbers also tops up the contact's list before the JSON below is written.
        values.put("numbers", "," + String.join(",", contact.getNumbers()) + ",");
        values.put("data", gson.toJson(contact));
        // A row with the same id is replaced whole.
        getWritableDatabase().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<Contact> contacts(String selection, String[] args) {
        List<Contact> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("contacts", new String[]{"data"}, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                result.add(gson.fromJson(cursor.getString(0), Contact.class));
            }
        }
        return result;
    }

    /**
     * A contact by id, chat address or one of its numbers.
     */
    public Contact findContact(String key) {
        if (key == null) {
            return null;
        }
        List<Contact> found = contacts("id = ? OR jid = ? OR numbers LIKE ?", new String[]{key, key, "%," + key + ",%"});
        // The query has no ORDER BY, so when several contacts match, SQLite decides which one
        // comes first.
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Contact> getContactsByNumber(String number) {
        return contacts("numbers LIKE ?", new String[]{"%," + number + ",%"});
    }

    public List<Contact> getContacts() {
        return contacts(null, null);
    }

    public void clear() {
        getWritableDatabase().delete("messages", null, null);
        getWritableDatabase().delete("contacts", null, null);
        // Emptying the deleted table too means messages deleted before a clear can be stored
        // again.
        getWritableDatabase().delete("deleted", null, null);
    }
}
