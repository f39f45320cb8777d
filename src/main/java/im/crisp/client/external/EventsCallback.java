package im.crisp.client.external;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

/**
 * Receives the chat events, once registered with {@link Crisp#addCallback(EventsCallback)}
 */
public interface EventsCallback {

    /**
     * Called when the session has been loaded
     * @param sessionId Session ID
     */
    void onSessionLoaded(@NonNull String sessionId);

    /**
     * Called when the chatbox has been opened
     */
    void onChatOpened();

    /**
     * Called when the chatbox has been closed
     */
    void onChatClosed();

    /**
     * Called when a message has been sent
     * @param message {@link Message Message} sent
     */
    void onMessageSent(@NonNull Message message);

    /**
     * Called when a message has been received
     * @param message {@link Message Message} received
     */
    void onMessageReceived(@NonNull Message message);
}
