/*
 * A session:purge socket event with an empty data object, sent through
 * SocketClient.sendPurgeRequest.
 */
package im.crisp.client.internal.chatbox;

import com.google.gson.JsonObject;

import im.crisp.client.internal.events.SocketEvent;

/**
 * Asks the relay to empty the current session
 */
public final class PurgeRequest extends SocketEvent {

    public PurgeRequest() {
        super("session:purge", new JsonObject());
    }
}
