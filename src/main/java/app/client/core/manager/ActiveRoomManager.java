/*
 * Holds the rooms the user is in, in a copy-on-write list that getRooms hands out live; add
 * replaces any room with the same room id, so each id appears once.
 */
package app.client.core.manager;

import org.belrito.iris.datamodel.ActiveRoom;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rooms the user is in now.
 */
public class ActiveRoomManager {

    private static ActiveRoomManager instance;

    private final List<ActiveRoom> rooms = new CopyOnWriteArrayList<>();

    public static synchronized ActiveRoomManager getInstance() {
        if (instance == null) {
            instance = new ActiveRoomManager();
        }
        return instance;
    }

    public int getRoomCount() {
        return rooms.size();
    }

    public List<ActiveRoom> getRooms() {
        return rooms;
    }

    void add(ActiveRoom room) {
        // Removing first keeps one entry per room id; the re-added room moves to the end of the
        // list.
        remove(room.getRoomId());
        rooms.add(room);
    }

    void remove(String roomId) {
        rooms.removeIf(room -> room.getRoomId().equals(roomId));
    }
}
