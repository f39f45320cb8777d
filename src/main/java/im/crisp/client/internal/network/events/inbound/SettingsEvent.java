/*
 * Gson target for the website:settings frame. SocketClient stores it when it arrives and clears it
 * when the socket closes.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Received with the website settings when the socket opens
 */
public final class SettingsEvent {
    public static final String NAME = "website:settings";

    @SerializedName("website_id")
    private String websiteId;
    @SerializedName("helpdesk_enabled")
    private boolean helpdeskEnabled;

    @NonNull
    public String getWebsiteId() {
        return websiteId;
    }

    public boolean isHelpdeskEnabled() {
        return helpdeskEnabled;
    }
}
