/*
 * Wraps the single relay connection for the SDK. connect opens a SocketConnection with an inner
 * Listener: its onConnected stores the connection and subscribes itself, and its onClose clears it
 * again. Every outbound method builds a SocketEvent and goes through send, which yields false
 * while no connection is stored or when the socket refuses the frame. Inbound frames arrive on the
 * main thread and are dispatched by name to storage and to the Crisp hooks. The connection field
 * is the only state, and only the listener callbacks write it.
 */
package im.crisp.client.internal.socket;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger.Level;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.chatbox.HelpdeskRequests;
import im.crisp.client.internal.chatbox.PurgeRequest;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.SocketEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.SessionStorage;
import im.crisp.client.internal.ui.ChatboxManager;
import im.crisp.client.internal.util.SdkUtils;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * The SDK's own connection to the relay. Each send method returns {@code true} only when its
 * event went out.
 */
public final class SocketClient {
    private static final SocketClient instance = new SocketClient();
    private static final Gson gson = new Gson();

    /**
     * Null until the relay accepts the socket, and null again once it closes.
     */
    private SocketConnection connection;

    @NonNull
    public static SocketClient getInstance() {
        return instance;
    }

    /**
     * Opens the connection, unless it is open already
     */
    public void connect() {
        // The check sees only an opened connection, because the field is set in onConnected and
        // not when an attempt starts.
        if (connection == null) {
            SocketConnection.connect(new Listener());
        }
    }

    /**
     * Closes the connection. {@link Crisp#markSocketDisconnected()} follows once it has ended.
     */
    public void close() {
        // Closing finishes later; the field is cleared in Listener.onClose, not here.
        if (connection != null) {
            connection.close();
        }
    }

    public boolean updateSessionSegments(@NonNull List<String> segments, boolean replace) {
        final JsonObject data = new JsonObject();
        // Produces data such as {"segments":["example"],"replace":false}.
        data.add("segments", gson.toJsonTree(segments));
        data.addProperty("replace", replace);
        return send(new SocketEvent("session:set_segments", data));
    }

    public boolean sendSessionData(@NonNull JsonObject sessionData) {
        // Session data is nested under a data key. For example, sendSessionString("plan", "pro")
        // sends {"name":"session:set_data","data":{"data":{"plan":"pro"}}}.
        return send("session:set_data", "data", sessionData);
    }

    public boolean sendSessionBool(@NonNull String key, boolean value) {
        return sendSessionValue(key, new JsonPrimitive(value));
    }

    public boolean sendSessionInt(@NonNull String key, int value) {
        return sendSessionValue(key, new JsonPrimitive(value));
    }

    public boolean sendSessionString(@NonNull String key, @NonNull String value) {
        return sendSessionValue(key, new JsonPrimitive(value));
    }

    public boolean sendSessionEvents(@NonNull List<SessionEvent> events) {
        return send("session:push_events", "events", gson.toJsonTree(events));
    }

    public boolean sendUserAvatar(@NonNull URL avatar) {
        return send("session:set_user", "avatar", new JsonPrimitive(avatar.toString()));
    }

    public boolean sendUserCompany(@NonNull Company company) {
        return send("session:set_user", "company", gson.toJsonTree(company));
    }

    public boolean sendUserEmail(@NonNull String email) {
        // Each user field goes out as its own session:set_user event with one key, so setting an
        // email and a nickname sends two frames.
        return send("session:set_user", "email", new JsonPrimitive(email));
    }

    public boolean sendUserNickname(@NonNull String nickname) {
        return send("session:set_user", "nickname", new JsonPrimitive(nickname));
    }

    public boolean sendUserPhone(@NonNull String phone) {
        return send("session:set_user", "phone", new JsonPrimitive(phone));
    }

    /**
     * Shows each message in the chatbox, then sends it
     * @param contents {@link Content Contents} of the messages
     * @return {@code true} when every message went out
     */
    public boolean sendMessages(@NonNull List<Content> contents) {
        boolean sent = true;
        for (final Content content : contents) {
            // Each content gets its own fingerprint, which serves both as the chatbox row id and
            // as the frame's fingerprint.
            final long fingerprint = SdkUtils.createTimestampId(new Date());
            // The row is shown before the send is tried, so it appears even when no frame goes
            // out.
            ChatboxManager.showMessage(new ChatMessage(fingerprint, content));
            final JsonObject data = new JsonObject();
            data.addProperty("fingerprint", fingerprint);
            data.add("content", gson.toJsonTree(content));
            // &= keeps the loop going after a failure, so every content is tried. An empty list
            // returns true.
            sent &= send(new SocketEvent("message:send", data));
        }
        return sent;
    }

    public boolean sendPurgeRequest(@NonNull PurgeRequest request) {
        return send(request);
    }

    public boolean openHelpdesk() {
        return send(new SocketEvent("helpdesk:open", new JsonObject()));
    }

    public boolean openHelpdeskArticle(@NonNull HelpdeskRequests.HelpdeskArticleRequest request) {
        return send(request);
    }

    /**
     * Sends the push token with the stored notifications setting
     * @param context Android {@link Context}
     * @param token Push token
     * @return {@code true} when the token went out
     */
    public boolean updatePushToken(@NonNull Context context, @NonNull String token) {
        final JsonObject data = new JsonObject();
        data.addProperty("token", token);
        // The stored setting defaults to true when it was never written.
        data.addProperty("notifications",
                SessionStorage.getInstance(context.getApplicationContext()).isNotificationsEnabled());
        return send(new SocketEvent("session:set_push_token", data));
    }

    @NonNull
    private static Message showMessage(@NonNull Message message) {
        // Returns its argument so the caller can show a message and pass it to a hook in one
        // expression.
        ChatboxManager.showMessage(new ChatMessage(message.getFingerprint(), message.getContent()));
        return message;
    }

    @NonNull
    private static SessionStorage storage() {
        // Built on every call from the app context; every instance reads the same preferences
        // file.
        return SessionStorage.getInstance(Crisp.getAppContext());
    }

    private boolean sendSessionValue(@NonNull String key, @NonNull JsonElement value) {
        final JsonObject sessionData = new JsonObject();
        sessionData.add(key, value);
        return sendSessionData(sessionData);
    }

    private boolean send(@NonNull String name, @NonNull String key, @NonNull JsonElement value) {
        final JsonObject data = new JsonObject();
        data.add(key, value);
        return send(new SocketEvent(name, data));
    }

    private boolean send(@NonNull SocketEvent event) {
        // Short-circuits to false while no connection is stored; otherwise the connection reports
        // whether the frame was written.
        return connection != null && connection.send(event);
    }

    /**
     * Hands the relay's events to the client class's hooks
     */
    private final class Listener implements SocketConnection.ConnectCallback,
            SocketConnection.SocketListener {
        @Override
        public void onConnected(@NonNull SocketConnection client) {
            // Subscribing here, before SocketConnection walks its listeners, is what lets this
            // listener receive onOpen.
            connection = client;
            client.subscribe(this);
        }

        @Override
        public void onOpen() {
            Crisp.log(Level.INFO, Crisp.TAG, "Socket has been connected");
            Crisp.markSocketConnected();
        }

        @Override
        public void onError(@NonNull Throwable throwable) {
            // Serves both ConnectCallback and SocketListener, so a failed attempt and a later
            // socket error are both only logged.
            Crisp.logError("Socket error", throwable);
        }

        @Override
        public void onEvent(@NonNull SocketEvent event) {
            final JsonObject data = event.getData();
            // Event names not listed here are ignored.
            switch (event.getName()) {
                case SettingsEvent.NAME:
                    final SettingsEvent settings = gson.fromJson(data, SettingsEvent.class);
                    // Settings are stored before the hook runs, so onSettingsLoaded can already
                    // read them from storage.
                    storage().setSettings(settings);
                    Crisp.onSettingsLoaded(settings);
                    break;
                case SessionJoinedEvent.NAME:
                    final SessionJoinedEvent sessionJoined =
                            gson.fromJson(data, SessionJoinedEvent.class);
                    // Storing the joined event makes the next SocketConnection.connect pass its
                    // session_id, so the socket rejoins the same session.
                    storage().setSessionJoinedEvent(sessionJoined);
                    Crisp.handleSessionLoaded(sessionJoined.getSessionId());
                    break;
                case "message:sent":
                    // Both message frames parse into a Message and show a row keyed by its
                    // fingerprint before the matching hook is called.
                    Crisp.onMessageSent(showMessage(gson.fromJson(data, Message.class)));
                    break;
                case "message:received":
                    Crisp.onMessageReceived(showMessage(gson.fromJson(data, Message.class)));
                    break;
            }
        }

        @Override
        public void onClose() {
            // Cleared first, so sends made from the hooks below return false and connect can open
            // a new socket.
            connection = null;
            // Settings come with each connection: until the next one brings them, helpdesk
            // requests wait for them instead of going out on no socket.
            storage().setSettings(null);
            Crisp.log(Level.INFO, Crisp.TAG, "Socket has been closed");
            Crisp.markSocketDisconnected();
        }
    }
}
