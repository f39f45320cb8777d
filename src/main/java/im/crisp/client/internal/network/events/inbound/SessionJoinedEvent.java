/*
 * Gson target for the session:joined frame, reading session_id. SessionStorage keeps it serialized
 * so the next connection can rejoin that session.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Received when the socket has joined a session
 */
public final class SessionJoinedEvent {
    public static final String NAME = "session:joined";

    @SerializedName("session_id")
    private String sessionId;

    @NonNull
    public String getSessionId() {
        return sessionId;
    }
}
