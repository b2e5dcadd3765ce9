/*
 * Reads and writes the app's settings as key-value pairs in the default SharedPreferences, through
 * static helpers that each fetch the store from the app context. Writes go through apply, so they
 * reach memory at once and disk later. A few helpers wrap fixed keys for the session token, phone
 * number, token expiry and per-user password prompt time. One instance method hangs off the shared
 * INSTANCE.
 */
package org.belrito.iris.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings store, over the default SharedPreferences.
 */
public class ConfigPrefs {

    /**
     * Fetched anew on every call, so AppUtils must already hold the app context before any helper
     * runs.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * The token of the messaging session, kept for work done while the app is in the background.
     */
    public static String getSessionToken() {
        // Null when no token was saved; clearSession removes this same key.
        return prefs().getString("session_token", null);
    }

    public static void clearSession() {
        prefs().edit().remove("session_token").apply();
    }

    public static void flush() {
        prefs().edit().commit();
    }

    public static String getPhoneNumber(String defValue) {
        return prefs().getString("phone_number", defValue);
    }

    /**
     * When the login token expires, in seconds since the epoch; -1 when unknown.
     */
    public static Long getTokenExpiry() {
        // Read as a primitive long and boxed, so never null.
        return prefs().getLong("token_expiry", -1L);
    }

    public static ConfigPrefs get() {
        return INSTANCE;
    }

    /**
     * When the password expiry prompt was last shown to this user.
     */
    public long getLastPasswordPrompt(String userId) {
        // Stored under one key per user id; 0 when the prompt was never recorded.
        return prefs().getLong("last_password_prompt_" + userId, 0L);
    }

    private static final ConfigPrefs INSTANCE = new ConfigPrefs();
}
