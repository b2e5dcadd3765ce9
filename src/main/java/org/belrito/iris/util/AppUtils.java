/*
 * Static helpers used across the app: the application context and front activity, files and raw
 * resources, tinting and theme, the keyboard, dialogs and toasts, outside intents, widget
 * broadcasts, contact names and numbers, and the feature switches set by the account configuration
 * and stored preferences. Most methods read singletons (session, configuration, call and room
 * managers) or ConfigPrefs on every call, so their answers follow the current session. The front
 * activity is held weakly, and a single static progress dialog means only one shows at a time.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.client.core.call.CallController2;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.CallSessionManager;
import app.client.core.manager.RoomStatusManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.broadcloudpbx.connect.R;

import common.core.lib.logging.Logger;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class AppUtils {

    /**
     * A value that may be absent, as a single result can't carry null.
     */
    public static class OptionalData {
        /**
         * Null is allowed; get returns the value exactly as it was given.
         */
        private final Object value;

        public OptionalData(Object value) {
            this.value = value;
        }

        public Object get() {
            return value;
        }
    }

    /** Contact names are shown first name first. */
    public static boolean firstNameFirst = true;
    /** Contact lists are sorted by first name. */
    public static boolean sortByFirstName = true;
    /** A message arrived while its conversation was open: its sound is still to play. */
    public static boolean receiveSoundPending;

    /**
     * Only one dialog at a time: showProgressDialog dismisses the previous one before creating
     * another.
     */
    private static ProgressDialog progressDialog;
    /**
     * Held weakly so a destroyed activity can still be collected; getCurrentActivity may therefore
     * return null.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static ContactInfo contactInfo;

    public static Context getAppContext() {
        return IrisApp.getInstance();
    }

    /**
     * The activity in front, as BaseActivity reports it.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static ConfigDetailsBean getConfigDetails() {
        return AppConfigManager.getInstance().getConfigDetails();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getStoragePath() {
        return getAppContext().getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
    }

    public static byte[] readBytes(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read in 4096-byte chunks until read returns -1 at its end.
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The stream is closed here after a full read, so callers hand it over and should not
            // use it again.
            stream.close();
        } catch (IOException e) {
            // On a read error, the bytes read so far are returned and the error is logged; no
            // exception reaches the caller.
            Logger.error("AppUtils", "readBytes failed", e);
        }
        return out.toByteArray();
    }

    public static String getLicenseAgreementHtml() {
        // new String without a charset decodes with the platform default, which is UTF-8 on
        // Android.
        return new String(readBytes(getAppContext().getResources().openRawResource(R.raw.license)));
    }

    // ---- drawables and views

    public static void tintDrawable(Drawable drawable, int colorId) {
        if (drawable != null) {
            // colorId is resolved through BrandingHelper rather than directly from resources.
            int color = BrandingHelper.getBrandedColor(getAppContext(), colorId);
            // mutate makes the tint apply only to this drawable, not to others sharing its
            // constant state. SRC_IN keeps the shape's alpha and replaces its colors.
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(getAppContext(), drawableRes);
        // A null drawable passes through untinted and is returned as null.
        tintDrawable(drawable, colorRes);
        return drawable;
    }

    public static Drawable getCheckboxDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static void tintImageView(ImageView imageView, int colorRes) {
        tintDrawable(imageView.getDrawable(), colorRes);
    }

    /**
     * The appearance chosen on the appearance screen (1 light, 2 dark, 0 not chosen), as
     * applyTheme takes it.
     */
    public static int getThemeResId(Context context) {
        return ConfigPrefs.getInt("key_appearance_mode", 0);
    }

    public static Context getThemedContext() {
        return new ContextThemeWrapper(getAppContext(), R.style.AppTheme);
    }

    /**
     * Appearance 1 is light, 2 dark, anything else follows the device.
     */
    public static void applyTheme(Context context, int appearanceMode) {
        int mode = appearanceMode == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : appearanceMode == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        // The dark flag is stored true only for mode 2, so following a dark device stores false.
        ConfigPrefs.putBoolean("key_dark_mode", appearanceMode == 2);
        // setDefaultNightMode applies app-wide, and AppCompat recreates started activities when
        // the mode changes.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static boolean isLandscape() {
        return getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLargeScreen() {
        // The mask keeps only the size bits: large and xlarge screens count, small and normal ones
        // do not.
        int size = getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isDualPane() {
        // Dual pane needs both the tablet resource flag and landscape orientation at the moment of
        // the call.
        return isTablet() && isLandscape();
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input manager or no view, it returns without doing anything.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard() {
        Activity activity = currentActivity.get();
        if (activity != null) {
            // The focused view's window token is used; with nothing focused, nothing is hidden.
            hideSoftKeyboard(activity, activity.getCurrentFocus());
        }
    }

    /**
     * The send key of the keyboard hides it; the text stays for the send button.
     */
    public static TextView.OnEditorActionListener createEditorActionListener(EditText editText) {
        return (view, actionId, event) -> {
            // Both send and done hide the keyboard, and returning true consumes the action. Any
            // other action returns false and is handled normally.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        };
    }

    public static boolean isAlwaysFinishActivity(Context context) {
        // Reads the system "always finish activities" setting: 1 when on, 0 when absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
    }

    // ---- dialogs, toasts, menus

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showProgressDialog(Activity activity, String message) {
        // Any earlier dialog closes first, even when the new one cannot be shown.
        dismissProgressDialog();
        // A null or finishing activity gets no dialog, so no window is attached to an activity
        // that is going away.
        if (activity != null && !activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            // Not cancelable, so back does not close it; dismissProgressDialog does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared so the next show starts fresh and the dialog no longer holds its activity.
            progressDialog = null;
        }
    }

    public static void showConfirmDialog(Activity activity, String title, String message, String positive, String negative,
                                         DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener);
        // A null negative label leaves only the positive button. Both buttons share one listener,
        // which tells them apart by its which argument.
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        builder.show();
    }

    public static void showPasswordExpiryDialog(Activity activity, long days) {
        // Stores the time of this warning in milliseconds, under a key built from the user id.
        ConfigPrefs.putLong("last_password_prompt_" + AppConfigManager.getInstance().getUserId(), System.currentTimeMillis());
        // A single OK button with a null listener only closes the dialog.
        showConfirmDialog(activity, activity.getString(R.string.password_expiry_title),
                activity.getString(R.string.password_expiry_text, days), activity.getString(R.string.ok), null, null);
    }

    public static void showTokenExpiryDialog(Activity activity, long days) {
        showConfirmDialog(activity, activity.getString(R.string.token_expiry_title),
                activity.getString(R.string.token_expiry_text, days), activity.getString(R.string.ok), null, null);
    }

    /**
     * Opens the fragment's context menu for the view; the bundle says what the menu dials.
     */
    public static void showDialMenu(Fragment fragment, View view, Bundle bundle) {
        // The bundle is stored on the view under R.id.data for whoever builds the context menu to
        // read.
        view.setTag(R.id.data, bundle);
        showMediaMenu(fragment, view);
    }

    public static void showMediaMenu(Fragment fragment, View view) {
        // Register, show, unregister: the view serves as a context menu anchor only for this one
        // opening, so a later long press does not open the menu.
        fragment.registerForContextMenu(view);
        view.showContextMenu();
        fragment.unregisterForContextMenu(view);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The app name is used as the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        }
    }

    public static void playSound(int rawRes) {
        MediaPlayer player = MediaPlayer.create(getAppContext(), rawRes);
        if (player != null) {
            // Each sound gets its own player, which releases itself when playback completes.
            // create returns null when the resource cannot be played, and then nothing plays.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    // ---- intents

    /**
     * Starts an activity outside the app, from the application context.
     */
    public static void startExternalActivity(Intent intent) {
        // NEW_TASK is needed because startActivity is called on the application context, which is
        // not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    public static void openUrl(String url) {
        startExternalActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void launchHelpPage() {
        openUrl(getAppContext().getString(R.string.help_url));
    }

    /**
     * Hands the mail to the device's mail app; the recipients and the attachment are optional.
     */
    public static void sendEmail(Context context, String subject, String body, String[] to, Uri attachment) {
        // With an attachment, the intent is ACTION_SEND with the message/rfc822 type and the file
        // as a stream. Without one, it is SENDTO with a mailto: URI, which targets mail apps.
        Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
        if (attachment != null) {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        } else {
            intent.setData(Uri.parse("mailto:"));
        }
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser is titled with the subject, and startExternalActivity adds NEW_TASK to the
        // chooser intent.
        startExternalActivity(Intent.createChooser(intent, subject));
    }

    public static void onSettingsResult(Activity activity, boolean granted) {
        Logger.info("AppUtils", "Back from the system settings in " + activity.getLocalClassName());
    }

    public static void onAppStopped() {
        // Pending preferences are flushed and any progress dialog is closed when the app stops.
        ConfigPrefs.flush();
        dismissProgressDialog();
    }

    // ---- widget

    public static void updateWidget(int state, Class<?> provider) {
        Context context = getAppContext();
        // Every widget instance of the given provider is included, with state sent as an extra.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("state", state);
        context.sendBroadcast(intent);
    }

    public static void sendWidgetBroadcast(Context context, String extra) {
        Intent intent = new Intent("connect.widget.UPDATE");
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification", extra);
        context.sendBroadcast(intent);
    }

    // ---- the user, contacts and messages

    public static boolean isSignedIn() {
        // Signed in only means the session holds a token; the server is not asked.
        return SessionManager.getInstance().getToken() != null;
    }

    public static String getDomain() {
        String jid = SessionManager.getInstance().getUserJid();
        // The domain is the text after the first @: "user@host" gives "host". A missing JID or a
        // JID without @ gives null.
        return jid != null && jid.contains("@") ? jid.substring(jid.indexOf('@') + 1) : null;
    }

    public static void setContactInfo(ContactInfo info) {
        contactInfo = info;
    }

    public static String buildFullName(String firstName, String lastName) {
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        // Missing parts become empty, and trim removes the leftover space. First "A" and last "B"
        // give "A B", or "B A" when firstNameFirst is false; first "A" with no last name gives
        // "A".
        return (firstNameFirst ? first + " " + last : last + " " + first).trim();
    }

    public static boolean isEastAsianName(String firstName, String lastName) {
        String name = String.valueOf(firstName) + lastName;
        for (int i = 0; i < name.length(); i++) {
            // Each character's Unicode script is checked; a single Han, Hiragana, Katakana or
            // Hangul character is enough.
            Character.UnicodeScript script = Character.UnicodeScript.of(name.charAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }

    public static void applyDefaultContactSort() {
        firstNameFirst = true;
        sortByFirstName = true;
    }

    public static String getDisplayName(Contact contact) {
        if (contact == null) {
            return null;
        }
        // Either name part makes a full name; with neither, the plain name is used, then the JID.
        if (contact.getFirstName() != null || contact.getLastName() != null) {
            return buildFullName(contact.getFirstName(), contact.getLastName());
        }
        return contact.getName() != null ? contact.getName() : contact.getJid();
    }

    public static String getContactDisplayName(Contact contact, boolean nameFirst) {
        // Like getDisplayName, but the order comes from nameFirst instead of the static setting.
        if (contact != null && (contact.getFirstName() != null || contact.getLastName() != null)) {
            String first = contact.getFirstName() != null ? contact.getFirstName() : "";
            String last = contact.getLastName() != null ? contact.getLastName() : "";
            return (nameFirst ? first + " " + last : last + " " + first).trim();
        }
        return getDisplayName(contact);
    }

    /**
     * The name of the contact known by this id, address or number; the key itself when unknown.
     */
    public static String getContactDisplayName(String key) {
        Contact contact = CallSessionManager.getInstance().findContact(key);
        // An unknown key is shown as it is, so the caller always gets text back.
        return contact != null ? getDisplayName(contact) : key;
    }

    public static String getContactNumber(Contact contact) {
        // Only the first number is used; a null contact or an empty list gives null.
        return contact != null && !contact.getNumbers().isEmpty() ? contact.getNumbers().get(0) : null;
    }

    /**
     * A number of the contact by type: 2 work, 4 extension, 8 mobile; normalized on request.
     */
    public static String getContactField(Contact contact, int type, boolean normalize) {
        // Any other type gives null. The contact must not be null here, because it is read before
        // any check.
        String value = type == 2 ? contact.getWorkPhone() : type == 4 ? contact.getExtension() : type == 8 ? contact.getMobilePhone() : null;
        // stripSeparators keeps digits and dialable characters such as + * #, so "(555) 123-4567"
        // becomes "5551234567".
        return normalize && value != null ? normalizeNumber(value) : value;
    }

    public static String getContactAddress(ContactInfo contact) {
        // The JID comes first, then the email, then the phone number; empty strings count as
        // missing.
        if (!TextUtils.isEmpty(contact.getJid())) {
            return contact.getJid();
        }
        return !TextUtils.isEmpty(contact.getEmail()) ? contact.getEmail() : contact.getPhoneNumber();
    }

    public static ContactRecord lookupContactRecord(String userId, String jid) {
        // The contact is looked up by JID first and by user id only when that finds nothing.
        Contact contact = CallSessionManager.getInstance().findContact(jid);
        if (contact == null) {
            contact = CallSessionManager.getInstance().findContact(userId);
        }
        // The record carries the contact's email and first number.
        return contact != null ? new ContactRecord(contact.getEmail(), getContactNumber(contact)) : null;
    }

    public static String normalizeNumber(String number) {
        return number != null ? PhoneNumberUtils.stripSeparators(number) : null;
    }

    public static boolean isOutgoing(MessageBean message) {
        String user = SessionManager.getInstance().getUserJid();
        // A message is outgoing if it is flagged as sent by this user or its sender is the user's
        // own JID.
        return message.isSender() || (user != null && user.equals(message.getFrom()));
    }

    /**
     * A broadcast to the whole company is addressed to the domain.
     */
    public static boolean isCompanyBroadcast(String address) {
        // The comparison ignores case; a null address or no known domain gives false.
        return address != null && address.equalsIgnoreCase(getDomain());
    }

    /**
     * SMS (chat type 16) goes to a phone number, a broadcast to all (8) to the domain, every other
     * chat to an address with a domain.
     */
    public static boolean isValidRecipient(String recipient, int chatType) {
        if (chatType == 16) {
            // Patterns.PHONE is loose: it accepts digits with spaces, dashes, parentheses and a
            // leading +.
            return Patterns.PHONE.matcher(recipient).matches();
        }
        // && binds before ||, so any recipient containing @ passes for a non-SMS chat. A recipient
        // without @ passes only for chat type 8 addressed to the domain.
        return recipient.contains("@") || chatType == 8 && isCompanyBroadcast(recipient);
    }

    public static int getMinSearchLength() {
        return getAppContext().getResources().getInteger(R.integer.min_search_length);
    }

    public static long parseExpiryDays(String days) {
        try {
            // The text is trimmed, so " 12 " gives 12. Text that is not a long gives 0, which
            // isPasswordExpired treats as expired.
            return Long.parseLong(days.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void clearLaunchNumber(Context context, String number) {
        ConfigPrefs.putString("launch_number", number);
    }

    public static void setOutgoingCallOption(int option) {
        CallSettings.getInstance().setOutgoingCallOption(option);
        // The option is set on the in-memory call settings and also stored under
        // "outgoing_call_option".
        ConfigPrefs.putInt("outgoing_call_option", option);
    }

    // ---- what the account offers

    public static boolean isMessagingEnabled() {
        // Messaging is on unless "ums_disabled" is stored as true; presence follows it.
        return !isUmsDisabled();
    }

    public static boolean isUmsDisabled() {
        return ConfigPrefs.getBoolean("ums_disabled", false);
    }

    public static boolean canSendMessages() {
        return isMessagingEnabled() && isSignedIn();
    }

    public static boolean isConversationsEnabled() {
        return ConfigPrefs.getBoolean("conversations_enabled", false);
    }

    public static boolean isThreadStoreEnabled() {
        return isConversationsEnabled();
    }

    public static boolean isPresenceEnabled() {
        return isMessagingEnabled();
    }

    public static boolean isEnterKeySendEnabled() {
        return ConfigPrefs.getBoolean("enter_key_send", false);
    }

    public static boolean isFastLoginEnabled() {
        // Fast login and the UI default to on when nothing is stored; the other stored switches
        // here default to off.
        return ConfigPrefs.getBoolean("fast_login", true);
    }

    public static boolean isUiEnabled() {
        return ConfigPrefs.getBoolean("ui_enabled", true);
    }

    public static boolean isHomeIconHidden() {
        return ConfigPrefs.getBoolean("home_icon_hidden", false);
    }

    public static boolean isLongClickDisabled() {
        return ConfigPrefs.getBoolean("long_click_disabled", false);
    }

    public static boolean isSlideMenuFiltered() {
        return ConfigPrefs.getBoolean("slide_menu_filtered", false);
    }

    public static boolean isSliderMenuDynamic() {
        // The side menu counts as dynamic whenever the configuration carries a link set.
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.getLinkBean() != null;
    }

    public static boolean isPhoneNumberSkipped() {
        return ConfigPrefs.getBoolean("phone_number_skipped", false);
    }

    public static boolean isJoinRoomPreferred() {
        return ConfigPrefs.getBoolean("join_room_preferred", false);
    }

    public static boolean isLocationSupported() {
        // Location is supported unless "disableGeoLocation" is stored as true.
        return !ConfigPrefs.getBoolean("disableGeoLocation", false);
    }

    public static boolean isHubSupported() {
        return ConfigPrefs.getBoolean("HUB_ENABLED", false);
    }

    public static boolean isRoomStatusEnabled() {
        return RoomStatusManager.getInstance().isRoomsSupported();
    }

    public static boolean isRoomsRestricted() {
        return !isRoomStatusEnabled();
    }

    public static boolean isJoinableRoom(String ownerJid) {
        return RoomStatusManager.getInstance().getRoomStatus(ownerJid) == 1;
    }

    public static boolean isCallSettingsEnabled() {
        return CallController2.isEnabled();
    }

    public static boolean isCallHistoryEnabled() {
        return CallController2.isEnabled();
    }

    public static boolean shouldShowCallLogTab() {
        return isCallHistoryEnabled();
    }

    public static boolean isVoipEnabled() {
        return CallController2.getInstance().isVoipEnabled();
    }

    public static boolean isVoicemailEnabled() {
        return CallController2.getInstance().isVoicemailAvailable();
    }

    public static boolean isCallPullRestricted() {
        ConfigDetailsBean config = getConfigDetails();
        // With no configuration, call pull counts as restricted.
        return config == null || !config.isCallPullEnabled();
    }

    public static boolean isPullCallSupported(Context context) {
        // Pulling a call needs both the configuration switch and VoIP to be enabled.
        return !isCallPullRestricted() && CallController2.getInstance().isVoipEnabled();
    }

    public static boolean isXsiWidgetEnabled() {
        return isSignedIn();
    }

    public static boolean hasCallFrom() {
        // A stored, non-empty phone number counts as a call-from number.
        return !TextUtils.isEmpty(ConfigPrefs.getPhoneNumber(null));
    }

    /**
     * The account asks for the user's own number and none is stored yet.
     */
    public static boolean shouldLaunchCallFrom() {
        ConfigDetailsBean config = getConfigDetails();
        // All four must hold: a configuration exists, it enables the phone number, no number is
        // stored, and the user has not skipped the step.
        return config != null && config.isPhoneNumberEnabled() && !hasCallFrom() && !isPhoneNumberSkipped();
    }

    public static boolean shouldClearActiveCall() {
        // True when no call is active.
        return !CallController2.getInstance().hasActiveCall();
    }

    public static boolean isPasswordExpiryEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        // 0 is passed as the argument; a positive number of warning days turns the expiry warning
        // on.
        return config != null && config.getPasswordExpiryWarnBeforeDays(0) > 0;
    }

    public static boolean isPasswordExpired() {
        UserProfileData profile = AppConfigManager.getInstance().getUserProfile();
        // A missing or empty value means not expired. "5" gives 5 days left and is not expired,
        // while "0", a negative number or unparsable text counts as expired.
        return profile != null && !TextUtils.isEmpty(profile.getPasswordExpiresDays())
                && parseExpiryDays(profile.getPasswordExpiresDays()) <= 0;
    }
}
