/*
 * Builds a session:join event that serializes as
 * {"name":"session:join","data":{"session_id":"abc"}} for the id abc.
 */
package im.crisp.client.internal.request;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import im.crisp.client.internal.events.SocketEvent;

/**
 * Asks the relay to join the socket to a session
 */
public final class SessionJoinRequest extends SocketEvent {

    public SessionJoinRequest(@NonNull final String sessionId) {
        super("session:join", new JsonObject());
        getData().addProperty("session_id", sessionId);
    }
}
