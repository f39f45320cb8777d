/*
 * Wraps message text; Gson writes it as {"text": ...} inside message:send frames and reads relay
 * messages the same way.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

/**
 * The text content of a message
 */
public final class Content {
    private final String text;

    /**
     * @param text Message text
     */
    public Content(@NonNull final String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    @Override
    public String toString() {
        return "Content{text=" + text + '}';
    }
}
