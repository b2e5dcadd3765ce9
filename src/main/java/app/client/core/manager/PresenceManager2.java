/*
 * Keeps a cache of presence records keyed by chat address, filled only from the server's replies
 * in requestPresence. Each fetched record is also published to PresenceManager so that its
 * listeners hear of it. fetchPresence builds a request from the signed-in user and every stored
 * contact. requestPresence returns what the cache already holds at once and delivers fresh data
 * later through the callback. As a LocationListener it drops the location mode back to manual
 * whenever location becomes unavailable or is refused.
 */
package app.client.core.manager;

import android.widget.TextView;

import app.client.core.listener.LocationListener;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.broadcloudpbx.connect.R;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;

import common.core.lib.logging.Logger;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ConfigPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Presence of the user and the contacts, from the presence server. Each change is passed on to
 * the presence listeners; the location mode says how the user's location is set.
 */
public class PresenceManager2 implements LocationListener {

    /**
     * AUTOMATIC_LOCATION lasts only until a location-disabled or refused signal arrives, and the
     * listener methods below never set it back.
     */
    public enum LocationMode {
        AUTOMATIC_LOCATION, MANUAL_LOCATION
    }

    private static PresenceManager2 instance;

    /**
     * Written from Retrofit callbacks and read from the UI thread; entries are replaced by jid and
     * never removed.
     */
    private final Map<String, PresenceBean> presences = new ConcurrentHashMap<>();
    /**
     * Stays null until setLocationMode is called, and getLocationMode then falls back to the
     * stored setting.
     */
    private LocationMode locationMode;
    private GoogleApiClient googleApiClient;

    public static synchronized PresenceManager2 getInstance() {
        if (instance == null) {
            instance = new PresenceManager2();
        }
        return instance;
    }

    /**
     * PRESENCE_AVAILABLE gives "available".
     */
    public static String toShowValue(PresenceBean.PresenceType type) {
        return type.name().substring("PRESENCE_".length()).toLowerCase(Locale.ROOT);
    }

    public void connectApi(GoogleApiClient client) {
        googleApiClient = client;
    }

    /**
     * The mode set last, else the account's (the location_mode setting), else manual.
     */
    public LocationMode getLocationMode() {
        // The stored string must match a constant name exactly, or valueOf throws
        // IllegalArgumentException; with nothing stored the result is MANUAL_LOCATION.
        return locationMode != null ? locationMode : LocationMode.valueOf(ConfigPrefs.getString("location_mode", "MANUAL_LOCATION"));
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /**
     * Automatic location stays while the device's location can be had; otherwise the mode falls
     * back to manual.
     */
    @Override
    public void onLocationEnabled(boolean enabled) {
        // Only a disabled signal changes the mode; enabled=true leaves it as it is.
        if (!enabled) {
            setLocationMode(LocationMode.MANUAL_LOCATION);
        }
    }

    @Override
    public void onLocationServiceAccepted(boolean accepted) {
        // Acceptance is only logged and leaves the mode unchanged.
        Logger.info("PresenceManager2", "Location service accepted: " + accepted);
    }

    @Override
    public void onLocationServiceRejected() {
        setLocationMode(LocationMode.MANUAL_LOCATION);
    }

    public String getCurrentUser() {
        return SessionManager.getInstance().getUserJid();
    }

    public PresenceBean getPresence(String jid) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return jid != null ? presences.get(jid) : null;
    }

    /**
     * Shows the presence as text, in the branded accent colour when the user is available.
     */
    public void showPresence(TextView view, PresenceBean presence, boolean showOffline) {
        String value = presence != null ? presence.getShowValue() : null;
        // The view is cleared when there is no record or no show value, and for offline unless
        // showOffline is set; "offline" with showOffline false gives empty text.
        if (value == null || (!showOffline && toShowValue(PresenceBean.PresenceType.PRESENCE_OFFLINE).equals(value))) {
            view.setText("");
            return;
        }
        // Any value not matched below, including "offline" when showOffline is true, keeps the
        // offline label.
        int label = R.string.presence_offline;
        if (toShowValue(PresenceBean.PresenceType.PRESENCE_AVAILABLE).equals(value)) {
            label = R.string.presence_available;
        } else if (toShowValue(PresenceBean.PresenceType.PRESENCE_AWAY).equals(value)) {
            label = R.string.presence_away;
        } else if (toShowValue(PresenceBean.PresenceType.PRESENCE_BUSY).equals(value)) {
            label = R.string.presence_busy;
        } else if (toShowValue(PresenceBean.PresenceType.PRESENCE_PENDING).equals(value)) {
            label = R.string.presence_pending;
        }
        view.setText(label);
        // Only the available label gets the accent colour, and every other label gets the
        // secondary colour.
        view.setTextColor(BrandingHelper.getBrandedColor(view.getContext(),
                label == R.string.presence_available ? R.color.AccentText : R.color.SecondaryContentText));
    }

    /**
     * The presences known now for these users (those without an address are left out); fresh
     * ones are asked for and handed to the callback.
     */
    public List<PresenceBean> requestPresence(ArrayList<String> ids, Callback<PresenceInfoResponse> callback) {
        List<PresenceBean> known = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        // Null ids are skipped entirely and reach neither the returned list nor the request.
        for (String id : ids) {
            if (id != null) {
                // a stored contact's presence is asked by its chat address
                Contact stored = CallSessionManager.getInstance().findContact(id);
                // When findContact returns a contact with a jid, that jid replaces the id both for
                // the cache lookup and in the request.
                id = stored != null && stored.getJid() != null ? stored.getJid() : id;
                addresses.add(id);
                if (presences.containsKey(id)) {
                    known.add(presences.get(id));
                }
            }
        }
        // All addresses go in one request, comma-joined as in "a@x,b@x", and the request is sent
        // even when the list is empty.
        UcApi.get().getPresence(SessionManager.getInstance().getToken(), String.join(",", addresses))
                .enqueue(new Callback<PresenceInfoResponse>() {
                    @Override
                    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            for (PresenceBean presence : response.body().getUsers()) {
                                // The cache is updated before publishing, so a listener that reads
                                // getPresence during publish sees the new record.
                                presences.put(presence.getJid(), presence);
                                PresenceManager.getInstance().publish(new Presence(presence.getJid(), presence.getShowValue()));
                            }
                        }
                        // The callback hears of every reply, unsuccessful ones included, and only
                        // after the cache is updated; it may be null.
                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                        if (callback != null) {
                            callback.onFailure(call, t);
                        }
                    }
                });
        // Returned before the request answers, so it reflects earlier replies only; on a first
        // call it is empty.
        return known;
    }

    /**
     * Fetches the presence of the user and of every contact on the device.
     */
    public void fetchPresence(Callback<PresenceInfoResponse> callback) {
        ArrayList<String> ids = new ArrayList<>();
        // The signed-in user comes first, and is left out when not yet signed in.
        if (getCurrentUser() != null) {
            ids.add(getCurrentUser());
        }
        // The app context is cast to IrisApp to reach the database helper, and contacts without a
        // jid are skipped.
        for (Contact contact : ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper().getContacts()) {
            if (contact.getJid() != null) {
                ids.add(contact.getJid());
            }
        }
        // The cached list returned here is dropped, so callers get data only through the callback.
        requestPresence(ids, callback);
    }
}
