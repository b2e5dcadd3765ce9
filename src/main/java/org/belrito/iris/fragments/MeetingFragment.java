/*
 * Lists the rooms the server returns for the session token, one row each with the owner's display
 * name and participant count. A tap either opens the room's webexUrl or joins the room.
 */
package org.belrito.iris.fragments;

import android.widget.Toast;

import app.client.core.manager.RoomInvitationManager;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;


/**
 * The rooms to meet in; a tap joins the room (or opens its Webex meeting).
 */
public class MeetingFragment extends ListScreenFragment<UcApi.Room> {
    public static final String TAG = MeetingFragment.class.getSimpleName();

    @Override
    protected String getTitle() {
        return getString(R.string.meetings);
    }

    @Override
    protected List<UcApi.Room> loadItems() throws Exception {
        List<UcApi.Room> rooms = UcApi.get().getRooms(SessionManager.getInstance().getToken()).execute().body();
        // A null body shows an empty list instead of an error.
        return rooms != null ? rooms : new ArrayList<>();
    }

    @Override
    protected String describe(UcApi.Room room) {
        return getString(R.string.room_row, AppUtils.getContactDisplayName(room.ownerJid),
                room.participants != null ? room.participants.size() : 0);
    }

    @Override
    protected void onItemClicked(UcApi.Room room) {
        // The URL is opened only for status 2 with a URL present. In every other case, including
        // status 2 without a URL, the room is joined.
        if (room.status == 2 && room.webexUrl != null) {
            AppUtils.openUrl(room.webexUrl);
            return;
        }
        RoomInvitationManager.getInstance().joinRoom(requireActivity(), room.ownerJid, room.roomId, null)
                .subscribe(joined -> reload(), error -> AppUtils.showToast(requireContext(), getString(R.string.room_info_not_available), Toast.LENGTH_SHORT));
    }
}
