/*
 * Row model for the chatbox. SocketClient always fills the id from a message fingerprint, both for
 * messages it shows before sending and for those the relay reports.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.content.Content;

/**
 * A message as the chatbox lists it, identified by its fingerprint
 */
public final class ChatMessage {
    private final long id;
    private final Content content;

    public ChatMessage(long id, @NonNull Content content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    @NonNull
    public Content getContent() {
        return content;
    }
}
