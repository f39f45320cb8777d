/*
 * Immutable chat message that SocketClient parses with Gson from message:sent and message:received
 * frames, then hands to the chatbox and the event callbacks.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.content.Content;

/**
 * A message of the chat, as the relay stores it
 */
public final class Message {
    /**
     * No serialized names are declared, so Gson matches the JSON keys fingerprint, content and
     * timestamp directly. A missing number stays 0 and missing content stays null.
     */
    private final long fingerprint;
    private final Content content;
    private final long timestamp;

    /**
     * @param fingerprint Message fingerprint
     * @param content Message {@link Content content}
     * @param timestamp Time of the message, in milliseconds
     */
    public Message(final long fingerprint, @NonNull final Content content, final long timestamp) {
        this.fingerprint = fingerprint;
        this.content = content;
        this.timestamp = timestamp;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public Content getContent() {
        return content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        return "Message{fingerprint=" + fingerprint + ", content=" + content + ", timestamp=" +
                timestamp + '}';
    }
}
