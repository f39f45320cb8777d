/*
 * Pairs an event name with optional JSON data; SocketClient.sendSessionEvents turns a list of
 * these into a JSON array.
 */
package im.crisp.client.external.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * An event that happened during the session
 */
public final class SessionEvent {
    private final String name;
    private final JsonObject data;

    /**
     * @param name Event name
     * @param data Event data, may be {@code null}
     */
    public SessionEvent(@NonNull final String name, @Nullable final JsonObject data) {
        this.name = name;
        // Under Gson's defaults a null data member is left out, so a null-data event serializes
        // with only its name.
        this.data = data;
    }

    @NonNull
    @Override
    public String toString() {
        return "SessionEvent{name=" + name + ", data=" + data + '}';
    }
}
