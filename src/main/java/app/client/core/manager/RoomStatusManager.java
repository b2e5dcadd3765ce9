/*
 * Holds the server's room list in memory, replaced whole by refresh, and answers lookups by room
 * id or by owner address from it. Owner lookups feed the contact checks canCallRoom and
 * canJoinRoom, which combine the cached status with ActiveRoomManager's local list. An owner with
 * no room reports status 0. findWindowId is a separate conversation lookup over ChatManager's
 * windows.
 */
package app.client.core.manager;

import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import common.core.lib.logging.Logger;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * The rooms the server knows, by owner: status 1 is an active room, 2 a room held in Webex.
 */
public class RoomStatusManager {

    private static RoomStatusManager instance;

    /**
     * Replaced rather than merged on each successful refresh, and a failed refresh keeps the
     * previous list.
     */
    private List<UcApi.Room> rooms = new ArrayList<>();
    /**
     * Becomes true after the first successful refresh and is never reset; isRoomsSupported reports
     * it.
     */
    private boolean loaded;

    public static synchronized RoomStatusManager getInstance() {
        if (instance == null) {
            instance = new RoomStatusManager();
        }
        return instance;
    }

    /**
     * Reloads the room list; runs on the caller's thread.
     */
    public void refresh() {
        // Makes a blocking network call, and RoomInvitationManager calls it only from io threads.
        try {
            Response<List<UcApi.Room>> response = UcApi.get().getRooms(SessionManager.getInstance().getToken()).execute();
            if (response.isSuccessful() && response.body() != null) {
                rooms = response.body();
                loaded = true;
            }
        } catch (Exception e) {
            Logger.error("RoomStatusManager", "Rooms not loaded", e);
        }
    }

    public UcApi.Room findRoom(String roomId) {
        for (UcApi.Room room : rooms) {
            if (room.roomId.equals(roomId)) {
                return room;
            }
        }
        return null;
    }

    private UcApi.Room roomOf(String owner) {
        for (UcApi.Room room : rooms) {
            // The first match wins when an owner has more than one room.
            if (owner != null && owner.equals(room.ownerJid)) {
                return room;
            }
        }
        return null;
    }

    /**
     * impId is tried before userId; with no room owned by impId but one owned by userId, that
     * room's id is returned.
     */
    public String getRoomId(String userId, String impId) {
        UcApi.Room room = roomOf(impId);
        if (room == null) {
            room = roomOf(userId);
        }
        return room != null ? room.roomId : null;
    }

    public int getRoomStatus(String ownerJid) {
        UcApi.Room room = roomOf(ownerJid);
        // 0 means no known room for that owner.
        return room != null ? room.status : 0;
    }

    public String getWebexUrl(String userId, String ownerJid) {
        UcApi.Room room = roomOf(ownerJid);
        return room != null ? room.webexUrl : null;
    }

    public int getRoomState(ContactInfo contact) {
        return contact != null ? getRoomStatus(contact.getJid()) : 0;
    }

    public boolean hasActiveRoom() {
        return ActiveRoomManager.getInstance().getRoomCount() > 0;
    }

    public boolean canCallRoom(ContactInfo contact) {
        return getRoomState(contact) == 1;
    }

    public boolean canJoinRoom(ContactInfo contact) {
        // Joinable means status 1 and the room not already in the local active list; status 1 with
        // the room active gives false.
        String roomId = contact != null ? getRoomId(null, contact.getJid()) : null;
        return getRoomState(contact) == 1 && !RoomInvitationManager.getInstance().isRoomActive(roomId);
    }

    public boolean isRoomsSupported() {
        return loaded;
    }

    /**
     * The conversation held with an address: the one its latest message belongs to, else the
     * address itself.
     */
    public String findWindowId(String userId, String address) {
        for (MessageBean window : ChatManager.getInstance().getChatWindows()) {
            // The first window, in ChatManager's order, whose to or from equals the address wins.
            if (address != null && (address.equals(window.getTo()) || address.equals(window.getFrom()))) {
                return window.getWindowId();
            }
        }
        return address;
    }
}
