/*
 * Coordinates room membership with the server and with the other room managers. Joins and leaves
 * call moveInRoom, refresh RoomStatusManager and update ActiveRoomManager, and each change reaches
 * the registered ContentObservers with the room-list URI. Invitations come from launch intents,
 * notification answers, pushes or the server's invite list. Each invitation is offered in an
 * AlertDialog whose buttons join the room and send the answer to the server. Blocking calls run on
 * the io scheduler, UI work is posted to the main looper, and the last activity passed in is kept
 * so that later dialogs without an activity argument can still be shown.
 */
package app.client.core.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.client.core.listener.SessionListener;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.belrito.android.common.calls.controller.CallController;
import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;

import org.belrito.iris.datamodel.ActiveRoom;
import org.belrito.iris.util.AppUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * Rooms the user joins, leaves and is invited to: join and leave go to the server, invitations
 * are offered in dialogs, and observers hear of each change through the room-list content URI.
 */
public class RoomInvitationManager {

    private static final String TAG = "RoomInvitationManager";
    private static RoomInvitationManager instance;

    /**
     * Duplicates are rejected by addListener; the copy-on-write list lets joinRoom iterate on the
     * main thread while listeners are added from elsewhere.
     */
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Duplicates are rejected by registerObserver, and removal goes through unregisterObserver.
     */
    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Brings work from io threads back to the main thread for observer dispatch, listener calls
     * and dialogs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by joinRoom after a successful join, or by setRecentRoomId.
     */
    private String recentRoomId;
    /**
     * The activity last given to handleIntent, showMucInviteDialog, showGroupChatInvite or
     * showAccessRejectedDialog; processPendingInvites and showAccessAcceptedDialog do nothing
     * while it is null.
     */
    private Activity activity;

    public static synchronized RoomInvitationManager getInstance() {
        if (instance == null) {
            instance = new RoomInvitationManager();
        }
        return instance;
    }

    /**
     * Read afresh on every call, so a token that SessionManager refreshed is picked up.
     */
    private static String token() {
        return SessionManager.getInstance().getToken();
    }

    public void addListener(SessionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    private void notifyRoomsChanged() {
        // dispatchChange with selfChange false posts to an observer's own handler when it has one,
        // and otherwise calls onChange directly.
        Uri uri = Uri.parse(AppUtils.getAppContext().getString(R.string.mucroomlistupdate));
        for (ContentObserver observer : observers) {
            observer.dispatchChange(false, uri);
        }
    }

    public String getRecentRoomId() {
        return recentRoomId;
    }

    public void setRecentRoomId(String recentRoomId) {
        this.recentRoomId = recentRoomId;
    }

    /**
     * The user is in this room now.
     */
    public boolean isRoomActive(String roomId) {
        // Compares each room's id with equals, so a null roomId is never active.
        for (ActiveRoom room : ActiveRoomManager.getInstance().getRooms()) {
            if (room.getRoomId().equals(roomId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The server lists the user among the room's participants.
     */
    public boolean isInRoom(String roomId) {
        // Answers from the list cached by the last RoomStatusManager.refresh without any request;
        // a null roomId gives false.
        UcApi.Room room = roomId != null ? RoomStatusManager.getInstance().findRoom(roomId) : null;
        return room != null && room.participants != null && room.participants.contains(SessionManager.getInstance().getUserJid());
    }

    /**
     * Joins the room on the server; the room becomes the recent one and the listeners are asked
     * to show it.
     */
    public Observable<Object> joinRoom(Activity activity, String ownerJid, String roomJid, String extra) {
        // fromCallable defers the blocking request until subscription on the io scheduler, and any
        // failure reaches the subscriber's onError on the main thread.
        return Observable.fromCallable(() -> {
            Response<UcApi.Room> response = UcApi.get().moveInRoom(token(), roomJid, "join").execute();
            // An unsuccessful reply or an empty body becomes an IOException with the HTTP code, so
            // the steps below do not run and no room is added.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Room not joined: " + response.code());
            }
            // The room list is refreshed and the room added before anyone is told, so observers
            // and listeners already see the joined room.
            RoomStatusManager.getInstance().refresh();
            ActiveRoomManager.getInstance().add(new ActiveRoom(roomJid, ownerJid));
            recentRoomId = roomJid;
            // Observers and listeners are called on the main thread through the handler, not on
            // the io thread that runs this callable.
            mainHandler.post(() -> {
                notifyRoomsChanged();
                for (SessionListener listener : listeners) {
                    listener.launchRecentJoinedRoom();
                }
            });
            // Cast to Object so the callable matches Observable<Object>.
            return (Object) response.body();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public void leaveRoom(String roomId, boolean silent) {
        // Local state and observers change before the server call, so a failed leave request is
        // only logged and the room stays removed locally.
        ActiveRoomManager.getInstance().remove(roomId);
        notifyRoomsChanged();
        Schedulers.io().scheduleDirect(() -> {
            try {
                UcApi.get().moveInRoom(token(), roomId, "leave").execute();
                RoomStatusManager.getInstance().refresh();
            } catch (Exception e) {
                Logger.error(TAG, "Room not left", e);
            }
        });
    }

    /**
     * roomId is not sent anywhere; it only comes back as onNext once the whole list is reloaded,
     * and observer may be null.
     */
    public void refreshRoom(String roomId, DefaultObserver<Object> observer) {
        Schedulers.io().scheduleDirect(() -> {
            RoomStatusManager.getInstance().refresh();
            mainHandler.post(() -> {
                notifyRoomsChanged();
                if (observer != null) {
                    observer.onNext(roomId);
                    observer.onComplete();
                }
            });
        });
    }

    public String getGuestJoinLink() {
        return CallController.getInstance().getUCConfiguration().getGuestJoinLink();
    }

    public String getRoomInvitation() {
        String link = getGuestJoinLink();
        // A null or empty guest link gives null; otherwise the link is placed into the invitation
        // text resource.
        if (link == null || link.isEmpty()) {
            return null;
        }
        return AppUtils.getAppContext().getString(R.string.myroom_invitation_text, link);
    }

    /**
     * A launch intent naming a room (extra "mucgcjoin") joins it.
     */
    public void handleIntent(Activity activity, Intent intent) {
        this.activity = activity;
        String roomId = intent.getStringExtra("mucgcjoin");
        if (roomId != null) {
            // The extra is removed before joining, so handling the same intent again does not join
            // a second time.
            intent.removeExtra("mucgcjoin");
            join(activity, roomId);
        }
    }

    private void join(Activity activity, String roomId) {
        // The result is only logged, and the subscription is not kept.
        joinRoom(activity, null, roomId, null).subscribe(room -> Logger.info(TAG, "Joined " + roomId), error -> Logger.error(TAG, "Join failed", error));
    }

    /**
     * The answer to an invitation from its notification: accepting joins the room; either answer
     * is told to the server.
     */
    public void handleInviteResponse(Activity activity, Intent intent) {
        String accepted = intent.getStringExtra("mucAcceptGcJoinInviteNotification");
        String declined = intent.getStringExtra("mucRejectGcJoinInviteNotification");
        // Accept wins when both extras are present, and an intent with neither does nothing.
        if (accepted != null) {
            join(activity, accepted);
            // The join and the answer run independently, so "join" is sent even if the join itself
            // fails.
            answer(accepted, "join");
        } else if (declined != null) {
            Logger.info(TAG, "Invitation declined: " + declined);
            answer(declined, "decline");
        }
    }

    /**
     * Offers the invitations waiting on the server, one dialog each.
     */
    public void processPendingInvites() {
        // Does nothing until one of the show or handle methods has kept an activity.
        if (activity != null) {
            showMucInviteDialog(activity);
        }
    }

    public void showMucInviteDialog(Activity activity) {
        this.activity = activity;
        Schedulers.io().scheduleDirect(() -> {
            try {
                Response<List<UcApi.Invite>> response = UcApi.get().getInvites(token()).execute();
                // A failed or empty reply is dropped without a log entry.
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                for (UcApi.Invite invite : response.body()) {
                    // Invites for rooms already active are skipped, and one dialog is posted for
                    // each remaining invite, so three invites give three dialogs.
                    if (!isRoomActive(invite.roomId)) {
                        // The lambda uses the activity argument rather than the field, so a later
                        // change of the field does not move these dialogs.
                        mainHandler.post(() -> showDialog(activity, activity.getString(R.string.room_invite_title),
                                activity.getString(R.string.room_invite_text, invite.from), invite.roomId));
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Invitations not loaded", e);
            }
        });
    }

    /**
     * Offers the room a group chat join push names.
     */
    public void showGroupChatInvite(Activity activity, String roomId, String from) {
        this.activity = activity;
        // Without a sender name the room id is shown in its place.
        showDialog(activity, activity.getString(R.string.room_invite_title),
                activity.getString(R.string.room_invite_text, from != null ? from : roomId), roomId);
    }

    /**
     * Tells the server the invitation to the room was answered, so it is not offered again.
     */
    private void answer(String roomId, String answer) {
        // The answer is sent on the io scheduler, and a failure is only logged.
        Schedulers.io().scheduleDirect(() -> {
            try {
                UcApi.get().answerInvite(token(), roomId, answer).execute();
            } catch (Exception e) {
                Logger.error(TAG, "Invitation answer not sent", e);
            }
        });
    }

    private void showDialog(Activity activity, String title, String message, String roomToJoin) {
        // A finishing activity gets no dialog, and nothing else happens.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        // With a room, Join joins it and answers "join" while Decline answers "decline"; without a
        // room the dialog only informs, with OK.
        if (roomToJoin != null) {
            builder.setPositiveButton(R.string.join_room, (dialog, which) -> {
                join(activity, roomToJoin);
                answer(roomToJoin, "join");
            }).setNegativeButton(R.string.decline, (dialog, which) -> answer(roomToJoin, "decline"));
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }
        builder.show();
    }

    /**
     * The owner let the user in: the room named in the push data ("roomId") is offered to join.
     */
    public void showAccessAcceptedDialog(Bundle data) {
        // Needs a kept activity; push data without "roomId" yields the OK-only dialog.
        if (activity != null && data != null) {
            showDialog(activity, activity.getString(R.string.room_access_title),
                    activity.getString(R.string.room_access_accepted), data.getString("roomId"));
        }
    }

    public void showAccessRejectedDialog(Activity activity) {
        // Kept so that later dialogs without an activity argument use this one.
        this.activity = activity;
        showDialog(activity, activity.getString(R.string.room_access_title), activity.getString(R.string.room_access_rejected), null);
    }
}
