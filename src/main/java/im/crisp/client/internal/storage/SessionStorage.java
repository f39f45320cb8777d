/*
 * Persists connection state in one private SharedPreferences file. It holds the website id, the
 * token id, the notifications flag, and the session-joined and settings events as Gson JSON
 * strings. getInstance creates a new wrapper on each call, but all wrappers read and write the
 * same entries. SocketConnection reads the website, token and session ids when it builds its URL,
 * and SocketClient writes the joined event and the settings as frames arrive.
 */
package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * Keeps the website, token and session in the app's {@link SharedPreferences}
 */
public final class SessionStorage {
    private static final String PREFERENCES_NAME = "crisp_sdk_session";
    private static final String KEY_WEBSITE_ID = "website_id";
    private static final String KEY_TOKEN_ID = "token_id";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_SESSION_JOINED = "session_joined";
    private static final String KEY_SETTINGS = "settings";

    private static final Gson gson = new Gson();

    private final SharedPreferences preferences;

    private SessionStorage(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Gets the storage of the given context's app
     * @param context Android {@link Context}
     * @return the storage, backed by the same preferences on every call
     */
    @NonNull
    public static SessionStorage getInstance(@NonNull Context context) {
        return new SessionStorage(
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    @Nullable
    public String getWebsiteId() {
        return preferences.getString(KEY_WEBSITE_ID, null);
    }

    public void setWebsiteId(@NonNull String websiteId) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after it sees the new value.
        preferences.edit().putString(KEY_WEBSITE_ID, websiteId).apply();
    }

    @Nullable
    public String getTokenId() {
        return preferences.getString(KEY_TOKEN_ID, null);
    }

    public void setTokenId(@Nullable String tokenId) {
        // Putting null removes the key, so a null token id leaves the connection URL without
        // token_id.
        preferences.edit().putString(KEY_TOKEN_ID, tokenId).apply();
    }

    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    @Nullable
    public SessionJoinedEvent getSessionJoinedEvent() {
        // With no stored string, Gson's fromJson returns null for the null input, so this returns
        // null.
        return gson.fromJson(preferences.getString(KEY_SESSION_JOINED, null),
                SessionJoinedEvent.class);
    }

    public void setSessionJoinedEvent(@NonNull SessionJoinedEvent event) {
        preferences.edit().putString(KEY_SESSION_JOINED, gson.toJson(event)).apply();
    }

    /**
     * Gets the ID of the stored session
     * @return the session ID of the stored {@link SessionJoinedEvent}, {@code null} without one
     */
    @Nullable
    public String getSessionId() {
        final SessionJoinedEvent event = getSessionJoinedEvent();
        // After clearSession this yields null, and the next connection URL carries no session_id.
        return event != null ? event.getSessionId() : null;
    }

    @Nullable
    public SettingsEvent getSettings() {
        return gson.fromJson(preferences.getString(KEY_SETTINGS, null), SettingsEvent.class);
    }

    /**
     * Stores the website settings
     * @param settings {@link SettingsEvent}, or {@code null} to remove the stored ones
     */
    public void setSettings(@Nullable SettingsEvent settings) {
        preferences.edit()
                .putString(KEY_SETTINGS, settings != null ? gson.toJson(settings) : null).apply();
    }

    /**
     * Removes the stored session, keeping the website, token and settings
     */
    public void clearSession() {
        // Only the joined event is removed; the website id, token, notifications flag and settings
        // stay.
        preferences.edit().remove(KEY_SESSION_JOINED).apply();
    }
}
