/*
 * Keeps the single current call and its state, and records each state change on the server through
 * one single-threaded scheduler. On the main thread it keeps the host activity's call banner and
 * call dialog in step with the call. A host is bound through CallHandler; without one, screen work
 * is skipped while server work goes on. startCall places the call, moveTo and update record
 * changes once the server has given the call an id, and end clears the current call before telling
 * the end-call listeners. Call settings and voicemail counts are loaded on an io thread into
 * shared fields that the getters read.
 */
package app.client.core.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.core.listener.SessionListener;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.CallDialer;
import app.client.core.manager.CallHistoryManager;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;
import app.client.core.ui.CallDialogFragment;

import com.belrito.android.common.activity.ActivityHelper;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The calling engine: holds the current call and moves its state (dialling, active, held, ended)
 * on the server, tells the screens about it, and keeps the call settings (do not disturb,
 * voicemail). There is no audio.
 */
public class CallController2 {

    private static final String TAG = "CallController2";
    private static CallController2 instance;

    private final List<EndCallListener> endCallListeners = new CopyOnWriteArrayList<>();
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    /** Server work for calls runs in order, one request at a time. */
    private final Scheduler serverScheduler = Schedulers.single();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when there is no call; end clears it before its listeners run, and resetCallState
     * clears a call that has already ended.
     */
    private Call call;
    /**
     * Elapsed-realtime stamp taken by startCall; it is the base for the banner's duration and for
     * the timeout check in refreshState.
     */
    private long callStartTime;
    /**
     * Set by attach and cleared by onHomeScreenDestroyed; every screen update checks it first.
     */
    private FragmentActivity host;
    /**
     * In milliseconds, compared with elapsed realtime; a value of 0 or less turns the timeout off.
     */
    private long callTimeout;
    private long refreshInterval;
    /**
     * Wall-clock time at which the last settings load began; refreshState loads again once
     * refreshInterval milliseconds have passed since it.
     */
    private long lastRefresh;
    /**
     * Concurrent because an io thread refills it while the main thread reads it; a
     * ConcurrentHashMap takes no null values, so saveCallSetting removes a key instead of storing
     * null.
     */
    private final Map<String, Object> callSettings = new ConcurrentHashMap<>();
    /**
     * Filled by loadVoicemail; both counts keep their last good values when a fetch fails.
     */
    private int voicemailCount;
    private int newVoicemailCount;

    /**
     * Shows the current call's length on the host's call banner each second while the call lasts.
     */
    private final Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            if (call != null && host instanceof ActivityHelper) {
                // Whole seconds since the call started; 125 s shows as "2:05" (125 / 60 = 2, 125 %
                // 60 = 5).
                long seconds = (SystemClock.elapsedRealtime() - callStartTime) / 1000;
                ((ActivityHelper) host).updateCallDuration(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
                // Reposts itself each second; once the call is gone or the host is no longer an
                // ActivityHelper, the chain stops by itself.
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    public static synchronized CallController2 getInstance() {
        if (instance == null) {
            instance = new CallController2();
        }
        return instance;
    }

    /**
     * Lets callers check for the singleton without creating it.
     */
    public static synchronized boolean isCreated() {
        return instance != null;
    }

    /**
     * Calls can be placed once the session is signed in.
     */
    public static boolean isEnabled() {
        return SessionManager.getInstance().getToken() != null;
    }

    /**
     * Binds the calling screens to the activity that hosts them.
     */
    public class CallHandler {
        private final Activity activity;

        CallHandler(Activity activity) {
            this.activity = activity;
        }

        public void start() {
            // start and resume both rebind, so the controller follows whichever activity came to
            // the front last.
            attach(activity);
        }

        public void resume() {
            attach(activity);
        }

        /**
         * While the host is paused its call banner is not ticked; resume shows it again.
         */
        public void onPause() {
            mainHandler.removeCallbacks(durationTicker);
        }

        /**
         * A voice call intent (tel: data with a number) is dialled; a missed-calls intent refreshes
         * the call log and the recent calls shown.
         */
        public void handleIntent(Intent intent) {
            attach(activity);
            // Only a non-empty scheme-specific part is dialled, that is the number after "tel:".
            if ("action_voice_call".equalsIgnoreCase(intent.getAction()) && intent.getData() != null
                    && !TextUtils.isEmpty(intent.getData().getSchemeSpecificPart())) {
                CallDialer.getInstance().dial(activity, intent.getData().getSchemeSpecificPart(), 1);
            } else if ("action_missed_calls".equalsIgnoreCase(intent.getAction())) {
                prepareCallLog();
            }
        }
    }

    private void attach(Activity activity) {
        // A host that is not a FragmentActivity leaves the previous host in place, because the
        // call dialog is a fragment dialog.
        if (activity instanceof FragmentActivity) {
            host = (FragmentActivity) activity;
        }
    }

    public CallHandler getCallHandler(Activity activity) {
        return new CallHandler(activity);
    }

    public void addSessionListener(SessionListener listener) {
        // The contains check keeps a listener from being added twice, so it is told once per
        // event; the copy-on-write list lets listeners remove themselves while being told.
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Same as addSessionListener; a second listener is added alongside the first and does not
     * replace it.
     */
    public void setCallListener(SessionListener listener) {
        addSessionListener(listener);
    }

    /**
     * The listeners told of the session's calls and notifications.
     */
    public List<SessionListener> getSessionListeners() {
        // The live list, not a copy; changes made through it reach every later notification.
        return sessionListeners;
    }

    public void addListener(EndCallListener listener) {
        if (!endCallListeners.contains(listener)) {
            endCallListeners.add(listener);
        }
    }

    public void removeListener(EndCallListener listener) {
        endCallListeners.remove(listener);
    }

    private static String token() {
        return SessionManager.getInstance().getToken();
    }

    private static ConfigDetailsBean config() {
        return AppConfigManager.getInstance().getConfigDetails();
    }

    private void refreshOnMainThread() {
        // Screen updates are posted so that code running on the server scheduler never touches
        // views.
        mainHandler.post(this::refreshCallView);
    }

    /**
     * Makes the dialled call the current one: the server records it, and with no remote party to
     * wait for it is connected as soon as the server has it. A call already going on is first
     * handed to the session listeners with the new one; it ends if they leave it.
     */
    public void startCall(Call newCall) {
        // A call in progress is replaced. The listeners first see the new call flagged as new,
        // then the old call goes through end, so the end-call listeners fire for it before the new
        // call is set.
        if (call != null) {
            for (SessionListener listener : sessionListeners) {
                listener.onCallChanged(newCall, true);
            }
            hangUp();
        }
        Logger.info(TAG, "Call started to " + newCall.getNumber());
        call = newCall;
        // Stamped on the calling thread before the server hears of the call, so the banner counts
        // from the dial.
        callStartTime = SystemClock.elapsedRealtime();
        // Runs on the single server scheduler, so any record or update queued later for this call
        // waits until placeCall has returned and the id is set.
        serverScheduler.scheduleDirect(() -> {
            try {
                Response<Call> response = UcApi.get().placeCall(token(), newCall).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // update needs this id; until it is set, every record for this call is
                    // skipped.
                    newCall.setId(response.body().getId());
                    // Only a call still dialling becomes active; a call held or ended in the
                    // meantime keeps its state, and that state is what gets recorded.
                    if (Call.DIALLING.equals(newCall.getState())) {
                        newCall.setState(Call.ACTIVE);
                        refreshOnMainThread();
                    }
                    record(newCall, newCall.getState());
                } else {
                    Logger.warn(TAG, "Call refused by the server: " + response.code());
                    // end is posted to the main thread, and it does nothing if another call has
                    // become current by then.
                    mainHandler.post(() -> end(newCall));
                }
            } catch (Exception e) {
                Logger.error(TAG, "Call could not be placed", e);
                mainHandler.post(() -> end(newCall));
            }
        });
    }

    /**
     * The local state changes at once and the screens follow; the server record is queued behind
     * any earlier server work.
     */
    private void moveTo(Call target, String state) {
        target.setState(state);
        refreshOnMainThread();
        serverScheduler.scheduleDirect(() -> record(target, state));
    }

    /**
     * Runs on the server scheduler, after the call was placed.
     */
    private void record(Call target, String state) {
        update(target, Collections.singletonMap("state", state));
    }

    private void update(Call target, Map<String, String> change) {
        // No id means placeCall has not succeeded, so nothing on the server can be changed; the
        // change is dropped, not kept for later.
        if (target.getId() == null) {
            return;
        }
        try {
            // The response is not checked; only a thrown exception is logged.
            UcApi.get().updateCall(token(), target.getId(), change).execute();
        } catch (Exception e) {
            Logger.error(TAG, "Call not updated on the server", e);
        }
    }

    private void end(Call ended) {
        // Ignores a call that is no longer current or has already ended, so the end-call listeners
        // are told at most once per call.
        if (ended != call || Call.ENDED.equals(ended.getState())) {
            return;
        }
        // Cleared before moveTo, so the refresh it posts sees no call and the duration ticker
        // stops.
        call = null;
        moveTo(ended, Call.ENDED);
        Logger.info(TAG, "Call ended to " + ended.getNumber());
        for (EndCallListener listener : endCallListeners) {
            listener.onCallEnded();
        }
    }

    /**
     * Ends the current call; the end-call listeners are told once. Without a call nothing happens.
     */
    public void hangUp() {
        if (call != null) {
            end(call);
        }
    }

    public Call getCall() {
        return call;
    }

    public boolean hasActiveCall() {
        return call != null;
    }

    public boolean isInCall() {
        // Dialling and ended calls do not count as being in a call.
        return call != null && (Call.ACTIVE.equals(call.getState()) || Call.HELD.equals(call.getState()));
    }

    public boolean isHeld() {
        return call != null && Call.HELD.equals(call.getState());
    }

    public void hold() {
        // Only an active call can be held and only a held call resumed; any other state leaves the
        // call unchanged.
        if (call != null && Call.ACTIVE.equals(call.getState())) {
            moveTo(call, Call.HELD);
        }
    }

    public void resume() {
        if (call != null && Call.HELD.equals(call.getState())) {
            moveTo(call, Call.ACTIVE);
        }
    }

    /**
     * Forgets a call that is over without telling anyone; a live call is kept.
     */
    public void resetCallState() {
        if (call != null && Call.ENDED.equals(call.getState())) {
            call = null;
        }
    }

    /**
     * Hands the active call to the number; the user's leg ends.
     */
    public void transfer(String number) {
        Call transferred = call;
        if (transferred == null) {
            return;
        }
        Logger.info(TAG, "Call transferred to " + number);
        // Queued before end, so on the server scheduler the transfer request runs ahead of the
        // ENDED record.
        serverScheduler.scheduleDirect(() -> update(transferred, Collections.singletonMap("transferTo", number)));
        end(transferred);
    }

    /**
     * Joins the number into the active call.
     */
    public void conference(String number) {
        Call joined = call;
        if (joined == null) {
            return;
        }
        ContactInfo participant = new ContactInfo();
        participant.setPhoneNumber(number);
        participant.setDisplayName(number);
        // The participant shows locally at once and the server is asked afterward; a failed
        // request does not take the participant back out.
        joined.getRemoteContactInfosList().add(participant);
        serverScheduler.scheduleDirect(() -> update(joined, Collections.singletonMap("addParticipant", number)));
        refreshOnMainThread();
    }

    public String getRoomId(Call roomCall) {
        return roomCall != null ? roomCall.getRoomId() : null;
    }

    /**
     * Shows the call screen for the current call.
     */
    public void openCallScreen() {
        if (call != null && host != null && !host.isFinishing()) {
            Fragment shown = host.getSupportFragmentManager().findFragmentByTag(CallDialogFragment.TAG);
            // The tag lookup keeps a second dialog from opening over the first.
            if (shown == null) {
                new CallDialogFragment().show(host.getSupportFragmentManager(), CallDialogFragment.TAG);
            }
        }
    }

    /**
     * The call screen and the host's call banner follow the current call.
     */
    public void refreshCallView() {
        if (host instanceof ActivityHelper) {
            ((ActivityHelper) host).updateCallBanner();
            // Removing the pending tick before running one keeps a single tick chain alive;
            // otherwise each refresh would add a chain and the banner would update several times a
            // second.
            mainHandler.removeCallbacks(durationTicker);
            durationTicker.run();
        }
        if (host != null) {
            Fragment shown = host.getSupportFragmentManager().findFragmentByTag(CallDialogFragment.TAG);
            // Only a fragment under that tag that is a CallDialogFragment is refreshed.
            if (shown instanceof CallDialogFragment) {
                ((CallDialogFragment) shown).refresh();
            }
        }
    }

    /**
     * The call screen shows the current call again, e.g. when the home screen comes back.
     */
    public void resumeCalls() {
        if (call != null) {
            refreshOnMainThread();
        }
    }

    public void onHomeScreenDestroyed(boolean paused) {
        Logger.debug(TAG, "Home screen destroyed, paused " + paused);
        // Until an activity is attached again, screen updates, openCallScreen and dialling from
        // deep links do nothing.
        host = null;
    }

    /**
     * Deep-link calls: the first recipient is dialled, by video for a "video" action.
     */
    public void dispatchCall(String action, List<String> recipients) {
        if (recipients != null && !recipients.isEmpty() && host != null) {
            // Only the first recipient is dialled; the last argument is 2 for a video action and 1
            // otherwise.
            CallDialer.getInstance().dial(host, recipients.get(0), "video".equalsIgnoreCase(action) ? 2 : 1);
        }
    }

    /**
     * Dials the feature access code waiting to be dialled (e.g. pull call), if any.
     */
    public void placeXsiCall() {
        String number = CallDialer.getInstance().getPullCallNumber();
        // Nothing is dialled while no number is waiting or no host is attached.
        if (number != null && host != null) {
            CallDialer.getInstance().dial(host, number, 1);
        }
    }

    /**
     * Reloads the call log off the main thread; the recent calls shown follow.
     */
    public void prepareCallLog() {
        Schedulers.io().scheduleDirect(() -> {
            // Runs on an io thread; once it returns, the refresh of the recent calls is posted
            // back to the main thread.
            CallHistoryManager.getInstance().refresh(true);
            mainHandler.post(() -> {
                if (host instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) host).refreshCallHistory(false);
                }
            });
        });
    }

    public void setCallTimeout(long callTimeout) {
        this.callTimeout = callTimeout;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Ends a call that outlived the call timeout and reloads the call settings once the refresh
     * interval has passed.
     */
    public void refreshState() {
        // Example: with a 60000 ms timeout, a call started 61 s ago is hung up; a timeout of 0
        // never ends calls.
        if (call != null && callTimeout > 0 && SystemClock.elapsedRealtime() - callStartTime > callTimeout) {
            hangUp();
        }
        // With an interval of 0 every call to refreshState reloads; lastRefresh is stamped when a
        // load begins, even one that later fails, so failures also wait out the interval.
        if (System.currentTimeMillis() - lastRefresh >= refreshInterval) {
            refreshCallSettings();
        }
    }

    public void prepare() {
        // Only queues a settings load; refreshState keeps the settings fresh afterward.
        refreshCallSettings();
    }

    /**
     * Reloads do not disturb and voicemail from the server, off the main thread.
     */
    public void refreshCallSettings() {
        Schedulers.io().scheduleDirect(this::loadCallSettings);
    }

    /**
     * Loads the call settings and the voicemail box; runs on the caller's thread.
     */
    public void loadCallSettings() {
        lastRefresh = System.currentTimeMillis();
        try {
            Response<Map<String, Object>> settings = UcApi.get().getCallSettings(token()).execute();
            if (settings.isSuccessful() && settings.body() != null) {
                // The settings are cleared and refilled only on a good answer; a failed answer
                // keeps the old settings but still goes on to the voicemail fetch.
                callSettings.clear();
                callSettings.putAll(settings.body());
            }
            // An exception from the settings fetch skips the voicemail fetch as well.
            loadVoicemail();
        } catch (Exception e) {
            Logger.error(TAG, "Call settings not loaded", e);
        }
    }

    /**
     * Fetches the voicemail box and keeps its counts; the home screen's count and badge follow.
     * Runs on the caller's thread.
     */
    public UcApi.VoicemailBox loadVoicemail() throws IOException {
        Response<UcApi.VoicemailBox> box = UcApi.get().getVoicemail(token()).execute();
        if (box.isSuccessful() && box.body() != null && box.body().messages != null) {
            // Example: a box of 5 messages, 2 of them new, gives counts of 5 and 2.
            voicemailCount = box.body().messages.size();
            newVoicemailCount = (int) box.body().messages.stream().filter(m -> m.isNew).count();
            mainHandler.post(() -> {
                if (host instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) host).updateVoicemailCount();
                }
            });
        }
        // On a failed answer the counts keep their earlier values, and the returned body may be
        // null.
        return box.body();
    }

    /**
     * A call setting of the account (e.g. dnd, voicemailNumber, forward201); null when unset.
     */
    public String getCallSetting(String key) {
        Object value = callSettings.get(key);
        // Any value type is turned into text, so a Boolean true reads as "true", which the Boolean
        // getters below parse.
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Changes one call setting and stores all of them on the server, off the main thread. A
     * do-not-disturb change is broadcast to the screens.
     */
    public void saveCallSetting(String key, String value) {
        // null clears the setting, because the concurrent map cannot hold null values.
        if (value == null) {
            callSettings.remove(key);
        } else {
            callSettings.put(key, value);
        }
        // The copy is taken now, so this save sends the settings as they stood at this call, even
        // if a later save changes the map before this one runs.
        Map<String, Object> copy = new HashMap<>(callSettings);
        if ("dnd".equals(key)) {
            Context context = AppUtils.getAppContext();
            // The extra is parsed from the text; any value other than "true" in any letter case,
            // null included, is sent as false.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.call_fwd_donotdisturb))
                    .putExtra("donotdisturb_value", Boolean.parseBoolean(value)));
        }
        // one at a time, in the order saved, so the last save is the one the server keeps
        serverScheduler.scheduleDirect(() -> {
            try {
                UcApi.get().putCallSettings(token(), copy).execute();
            } catch (Exception e) {
                Logger.error(TAG, "Call settings not saved", e);
            }
        });
    }

    public boolean isDndActive() {
        return Boolean.parseBoolean(getCallSetting("dnd"));
    }

    public String getVoicemailNumber() {
        return getCallSetting("voicemailNumber");
    }

    public boolean isVisualVoicemailEnabled() {
        return Boolean.parseBoolean(getCallSetting("visualVoicemail"));
    }

    public boolean isVoicemailAvailable() {
        // Available when visual voicemail is on or a voicemail number is set.
        return isVisualVoicemailEnabled() || getVoicemailNumber() != null;
    }

    public int getVoicemailCount() {
        return voicemailCount;
    }

    public int getNewVoicemailCount() {
        return newVoicemailCount;
    }

    public boolean isVoipEnabled() {
        return config() != null && config().isCallVoipEnabled();
    }

    /**
     * Calls can go out by VoIP, or through the phone unless the account is VoIP only.
     */
    public boolean isOutgoingCallSupported() {
        // Example: VoIP off with VoIP-only mode on gives false; VoIP off with VoIP-only mode off
        // gives true, because calls can go through the phone.
        return config() != null && (config().isCallVoipEnabled() || !config().isOnlyVoIPCallingModeSupported());
    }

    public boolean isDialpadRestricted() {
        // With no configuration the dial pad is not restricted, even though isRestrictedMode is
        // true then.
        return config() != null && !config().isDialpadDisplayEnabled();
    }

    /**
     * Without the account's configuration only the basic screens are offered.
     */
    public boolean isRestrictedMode() {
        return config() == null;
    }
}
