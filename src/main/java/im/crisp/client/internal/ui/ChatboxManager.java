/*
 * Holds a static reference to the one ChatActivity currently attached, set from its onCreate and
 * cleared from its onDestroy, so code outside the screen can push messages into it or close it.
 * Calls made while no screen is attached are ignored, except that close still closes the socket.
 */
package im.crisp.client.internal.ui;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.socket.SocketClient;

/**
 * Keeps track of the open chatbox screen
 */
public final class ChatboxManager {
    private static ChatActivity chatbox;

    static void attach(@NonNull ChatActivity activity) {
        chatbox = activity;
    }

    static void detach(@NonNull ChatActivity activity) {
        if (chatbox == activity) {
            chatbox = null;
        }
    }

    /**
     * Finishes the open chatbox screen and closes its connection
     */
    public static void close() {
        if (chatbox != null) {
            chatbox.finish();
        }
        SocketClient.getInstance().close();
    }

    /**
     * Lists the message in the open chatbox, if any
     * @param message {@link ChatMessage} to show
     */
    public static void showMessage(@NonNull ChatMessage message) {
        if (chatbox != null) {
            chatbox.showMessage(message);
        }
    }
}
