/*
 * Fetches the account's configuration, user profile, login tokens and feature access codes from
 * the UcApi server and holds them; body turns bad answers into IOExceptions. loadConfig stores the
 * configuration in this singleton, copies the landing page and the account's app settings into
 * ConfigPrefs, hands the UC configuration to CallController and applies the branding. Profiles,
 * tokens and feature access codes come back as Rx streams, so those requests run only when
 * subscribed, and the other getters read whatever the last load stored. Contact lookups and
 * directory searches block the calling thread.
 */
package app.client.core.manager;

import android.os.Looper;

import app.client.core.call.CallController2;
import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.core.FeatureAccessList;
import com.belrito.android.xsilibrary.core.UserProfileData;

import common.core.lib.logging.Logger;
import common.core.lib.model.XsiCredentials;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ConfigPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The account's configuration and profile as the servers hand them out: config download (landing
 * page, links, features, branding), user profile, login token and feature access codes.
 */
public class AppConfigManager {

    private static final String TAG = "AppConfigManager";
    private static AppConfigManager instance;

    private XsiCredentials credentials;
    private ConfigDetailsBean configDetails;
    private UserProfileData userProfile;
    private int state;
    /**
     * Volatile because requestLoginToken writes it on an io thread while other threads read it.
     */
    private volatile boolean loginTokenPending;

    public static synchronized AppConfigManager getInstance() {
        if (instance == null) {
            instance = new AppConfigManager();
        }
        return instance;
    }

    /**
     * The dial-in number of a bridge, or null when the account has no such bridge.
     */
    public static String getBridgeNumber(String bridgeId) {
        ConfigDetailsBean config = getInstance().configDetails;
        // Also null before any configuration has been downloaded.
        return config != null ? config.getBridgeNumbers().get(bridgeId) : null;
    }

    private static <T> T body(Response<T> response) throws IOException {
        // An error status and an empty body are treated alike, so callers handle both in one
        // IOException catch; for example, a 404 becomes "Server answered 404".
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("Server answered " + response.code());
        }
        return response.body();
    }

    private static String token() {
        return SessionManager.getInstance().getToken();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCredentials(XsiCredentials credentials) {
        this.credentials = credentials;
    }

    public XsiCredentials getCredentials() {
        return credentials;
    }

    /**
     * Whether a web link's sign-in is under way: its login token is being fetched. Each link gets
     * a token of its own.
     */
    public boolean isAuthenticated() {
        // True only between the subscription and the end of a requestLoginToken stream.
        return loginTokenPending;
    }

    public String getUserId() {
        // The profile's id once a profile is loaded, otherwise the session's id.
        return userProfile != null ? userProfile.getUserId() : SessionManager.getInstance().getUserId();
    }

    public ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    /**
     * These three getters return the same configuration bean as getConfigDetails.
     */
    public Object getAccountConfig() {
        return configDetails;
    }

    public Object getSettings() {
        return configDetails;
    }

    public Object getSyncConfig() {
        return configDetails;
    }

    /**
     * Downloads the account's configuration and branding; asked on the main thread, it does so
     * off it. The landing page is kept in the settings as an index into TargetType.
     */
    public void refreshConfig() {
        // On the main thread the download is queued on an io thread and this returns at once; on
        // any other thread it runs to completion before returning.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Schedulers.io().scheduleDirect(this::loadConfig);
            return;
        }
        loadConfig();
    }

    private void loadConfig() {
        try {
            ConfigDetailsBean config = body(UcApi.get().getConfig(token()).execute());
            // Stored before the landing page and settings are written, so getters see the new
            // configuration even if a later step fails.
            configDetails = config;
            DeploymentModel deployment = config.getDeploymentModel();
            if (deployment != null && deployment.getLandingPage() != null) {
                // Stored as the enum constant's ordinal, so reordering the enum's constants would
                // change which page a stored value means.
                ConfigPrefs.putInt("landing_page", deployment.getLandingPage().ordinal());
            }
            if (deployment != null && deployment.getLandingPageLink() != null) {
                ConfigPrefs.putString("landing_page_url", deployment.getLandingPageLink().getUrl());
            }
            // the account's app settings answer the app's questions from the settings; one that
            // the config no longer gives takes its default again
            Map<String, Object> appSettings = config.getAppSettings() != null ? config.getAppSettings() : new HashMap<>();
            // Example: stored keys "a,b" and new settings with b and c remove a from the settings,
            // keep b, and store "b,c" for the next load.
            for (String key : ConfigPrefs.getString("app_settings", "").split(",")) {
                if (!appSettings.containsKey(key)) {
                    ConfigPrefs.remove(key);
                }
            }
            ConfigPrefs.putString("app_settings", String.join(",", appSettings.keySet()));
            if (config.getAppSettings() != null) {
                for (Map.Entry<String, Object> setting : config.getAppSettings().entrySet()) {
                    // Booleans are stored as booleans; any other non-null value is stored as its
                    // text, and a null value is not written although its key stays in the stored
                    // list.
                    if (setting.getValue() instanceof Boolean) {
                        ConfigPrefs.putBoolean(setting.getKey(), (Boolean) setting.getValue());
                    } else if (setting.getValue() != null) {
                        ConfigPrefs.putString(setting.getKey(), String.valueOf(setting.getValue()));
                    }
                }
            }
            if (config.getUcConfiguration() != null) {
                CallController.getInstance().setUCConfiguration(config.getUcConfiguration());
            }
            // Runs only when the configuration download succeeded, because a failed one throws
            // past it. An unsuccessful branding answer leaves the current branding alone, and a
            // thrown one is caught along with the config errors.
            Response<DynamicBrandingResponse> branding = UcApi.get().getBranding(token()).execute();
            if (branding.isSuccessful()) {
                BrandingHelper.setBrandingResponse(branding.body());
                BrandingHelper.applyBranding(AppUtils.getAppContext());
            }
        } catch (IOException e) {
            Logger.error(TAG, "Config download failed", e);
        }
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * The stored profile, or a fresh one from the server when there is none or forceRefresh is set.
     */
    public Single<AppUtils.OptionalData> fetchUserProfile(boolean forceRefresh) {
        // Nothing is fetched until the Single is subscribed, and then on the subscriber's thread,
        // since no scheduler is set; a failed fetch ends the Single with the IOException and keeps
        // the old profile.
        return Single.fromCallable(() -> {
            if (forceRefresh || userProfile == null) {
                userProfile = body(UcApi.get().getUserProfile(token()).execute());
            }
            return new AppUtils.OptionalData(userProfile);
        });
    }

    /**
     * The signed-in user as a contact.
     */
    public ContactInfo getCurrentContact() {
        ContactInfo contact = new ContactInfo();
        // The chat address is set even without a profile; the other fields come only with one, and
        // the display name joins first and last name with a single space.
        contact.setJid(SessionManager.getInstance().getUserJid());
        if (userProfile != null) {
            contact.setUserId(userProfile.getUserId());
            contact.setImpId(userProfile.getImpId());
            contact.setFirstName(userProfile.getFirstName());
            contact.setLastName(userProfile.getLastName());
            contact.setDisplayName(userProfile.getFirstName() + " " + userProfile.getLastName());
            contact.setEmail(userProfile.getEmailAddress());
        }
        return contact;
    }

    /**
     * The contact a web link or deep link names: by id, chat address or number, else the directory
     * entry with that chat address or number; runs on the caller's thread.
     */
    public ContactInfo findContact(String key) {
        // The CallSessionManager lookup is tried first; the directory is searched over the network
        // only when it finds nothing.
        Contact contact = CallSessionManager.getInstance().findContact(key);
        if (contact != null) {
            return CallSessionManager.getInstance().toContactInfo(contact);
        }
        for (ContactInfo entry : getContactInfosByNumber(key)) {
            // The search may return other entries; only one whose chat address matches ignoring
            // case, or whose number matches exactly, is taken.
            if (key.equalsIgnoreCase(entry.getJid()) || key.equals(entry.getPhoneNumber())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Where the voicemail box is reached: tel: its number, or null when the account has none.
     */
    public Object getVoicemailUri() {
        String number = CallController2.getInstance().getVoicemailNumber();
        // Example: a voicemail number 1234 gives "tel:1234".
        return number != null ? "tel:" + number : null;
    }

    /**
     * The directory entries with this number; runs on the caller's thread.
     */
    public ArrayList<ContactInfo> getContactInfosByNumber(String number) {
        try {
            // A failed answer with no body ends as an empty list, the same as an IOException, so
            // an empty list does not tell a failure apart from no match.
            List<ContactInfo> found = UcApi.get().searchDirectory(token(), number).execute().body();
            return found != null ? new ArrayList<>(found) : new ArrayList<>();
        } catch (IOException e) {
            Logger.error(TAG, "Directory search failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * A login token for a web link, fetched off the main thread and answered on it.
     */
    public Observable<String> requestLoginToken() {
        // Each subscription fetches its own token; the flag behind isAuthenticated is set when the
        // request is subscribed and cleared on success, error or disposal.
        return Observable.fromCallable(() -> body(UcApi.get().getLoginToken(token()).execute()).token)
                .doOnSubscribe(d -> loginTokenPending = true).doFinally(() -> loginTokenPending = false)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<FeatureAccessList> getFeatureAccessCodesSingle() {
        // No scheduler is set, so the request runs on the subscriber's thread; the caller has to
        // subscribe off the main thread.
        return Observable.fromCallable(() -> body(UcApi.get().getFeatureAccessCodes(token()).execute()));
    }
}
