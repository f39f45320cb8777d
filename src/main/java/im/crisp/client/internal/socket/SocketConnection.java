/*
 * Owns one Java-WebSocket client to the relay. Its callbacks run on the socket's own thread and
 * are turned into runnables posted to the main looper. The static connect method builds the URL
 * from storage and starts the handshake. Once the socket opens, the ConnectCallback receives the
 * connection and subscribes listeners, and those listeners then hear onOpen, onEvent, onError and
 * onClose in posting order. The opened flag is touched only inside those posted runnables, so it
 * is read and written on the main thread alone.
 */
package im.crisp.client.internal.socket;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.events.SocketEvent;
import im.crisp.client.internal.storage.SessionStorage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One WebSocket to the relay. Its events reach the subscribed listeners on the main thread.
 */
public final class SocketConnection {
    private static final Gson gson = new Gson();

    /**
     * Copy-on-write, so each dispatch loop walks a snapshot, and a listener that unsubscribes
     * during a callback does not disturb the loop.
     */
    private final CopyOnWriteArrayList<SocketListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WebSocketClient webSocket;
    /**
     * Decides whether an error belongs to the connect attempt or to a socket that is already open.
     */
    private boolean opened;

    private SocketConnection(@NonNull URI uri, @NonNull ConnectCallback callback) {
        webSocket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mainHandler.post(() -> {
                    opened = true;
                    // The callback subscribes its listeners before they are told of the opening.
                    callback.onConnected(SocketConnection.this);
                    for (final SocketListener listener : listeners) {
                        listener.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(String message) {
                // Parsing happens on the socket thread; only the dispatch is posted to the main
                // thread.
                final SocketEvent event = gson.fromJson(message, SocketEvent.class);
                mainHandler.post(() -> {
                    for (final SocketListener listener : listeners) {
                        listener.onEvent(event);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mainHandler.post(() -> {
                    for (final SocketListener listener : listeners) {
                        listener.onClose();
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                mainHandler.post(() -> {
                    // Before the opening, the error means that the connection failed.
                    if (!opened) {
                        // Before onConnected no listener has subscribed, so a failed attempt
                        // reaches the callback alone.
                        callback.onError(exception);
                    }
                    for (final SocketListener listener : listeners) {
                        listener.onError(exception);
                    }
                });
            }
        };
    }

    /**
     * Opens a connection to the relay for the stored website, token and session
     * @param callback {@link ConnectCallback} told once the connection is open or has failed
     */
    public static void connect(@NonNull final ConnectCallback callback) {
        final Context context = Crisp.getAppContext();
        if (context == null) {
            callback.onError(new IllegalStateException("Crisp.setAppContext has not been called"));
            return;
        }
        final SessionStorage store = SessionStorage.getInstance(context);
        final Uri.Builder uri = Uri.parse(context.getString(R.string.crisp_sdk_relay_url))
                .buildUpon()
                .appendQueryParameter("website_id", store.getWebsiteId());
        final String tokenId = store.getTokenId();
        if (tokenId != null) {
            uri.appendQueryParameter("token_id", tokenId);
        }
        final String sessionId = store.getSessionId();
        if (sessionId != null) {
            uri.appendQueryParameter("session_id", sessionId);
        }
        // With the website id example-website and no stored token or session, only
        // ?website_id=example-website is appended to the relay URL resource.
        new SocketConnection(URI.create(uri.build().toString()), callback).webSocket.connect();
    }

    public void subscribe(@NonNull final SocketListener listener) {
        // A listener that is already subscribed is not added again, so it never hears an event
        // twice.
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes the listener, closing the connection once it has no listener left
     * @param listener {@link SocketListener} to remove
     */
    public void unsubscribe(@NonNull final SocketListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            // The removed listener is no longer in the list, so it is not told onClose when this
            // close completes.
            close();
        }
    }

    /**
     * Sends the event to the relay
     * @param request {@link SocketEvent} to send
     * @return {@code true} when the event went out
     */
    public boolean send(@NonNull final SocketEvent request) {
        try {
            // Sending on a socket that is not open throws WebsocketNotConnectedException, which
            // becomes false here; nothing is queued.
            webSocket.send(gson.toJson(request));
            return true;
        } catch (WebsocketNotConnectedException exception) {
            return false;
        }
    }

    public void close() {
        webSocket.close();
    }

    public interface ConnectCallback {
        void onConnected(@NonNull SocketConnection client);

        void onError(@NonNull Throwable throwable);
    }

    public interface SocketListener {
        void onOpen();

        void onError(@NonNull Throwable throwable);

        void onEvent(@NonNull SocketEvent event);

        void onClose();
    }
}
