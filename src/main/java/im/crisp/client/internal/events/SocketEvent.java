/*
 * Base type for relay events. SocketConnection writes and parses it with Gson by its name and data
 * fields, and subclasses fill the data object after calling this constructor.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * An event exchanged with the relay, sent as one {@code {"name": ..., "data": {...}}} text frame
 */
public class SocketEvent {
    private final String name;
    private final JsonObject data;

    public SocketEvent(@NonNull final String name, @NonNull final JsonObject data) {
        this.name = name;
        this.data = data;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public JsonObject getData() {
        return data;
    }
}
