/*
 * Stand-in for the chat relay, which can't be had here (shared/relay-protocol.md). A small
 * WebSocket server that keeps each website's settings and each session's state, computes every
 * reply from what was sent, and prints one line per applied event with the session's state.
 * Run alone: mvn -q test-compile exec:java -Dexec.args="PORT [WEBSITE_ID_WITH_HELPDESK...]"
 */
package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Holds every session in memory as a JsonObject keyed by its generated ID, and ties each socket to
 * one session through the socket's attachment. On connect, it reads website_id, session_id and
 * token_id from the query and sends website:settings, with helpdesk_enabled true only for IDs
 * given to the constructor. It then joins a session, reusing one only when both its ID and its
 * website match, and otherwise making a new one. Each frame's name picks an edit of the attached
 * session. message:send stamps a timestamp and sends the result to every socket on that session,
 * with message:sent going to the sender. Each event logs the whole session; the handlers,
 * session() and lines() share one lock, and the getters return copies.
 */
public final class RelayServer extends WebSocketServer {
    private final Set<String> helpdeskWebsites;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final List<String> lines = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * @param port Port to listen to on this machine
     * @param helpdeskWebsites IDs of the websites whose helpdesk is on
     */
    public RelayServer(int port, Collection<String> helpdeskWebsites) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
        this.helpdeskWebsites = new HashSet<>(helpdeskWebsites);
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: RelayServer PORT [WEBSITE_ID_WITH_HELPDESK...]");
            System.exit(2);
        }
        new RelayServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length))
                .start();
    }

    /** Starts listening and waits until the port is bound. */
    public void startAndWait() throws InterruptedException {
        start();
        started.await();
    }

    /** A copy of the session's state, or null for an unknown session. */
    public synchronized JsonObject session(String sessionId) {
        final JsonObject session = sessions.get(sessionId);
        return session != null ? session.deepCopy() : null;
    }

    /** The lines printed so far. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = URI.create(handshake.getResourceDescriptor()).getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            final String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        final String websiteId = query.get("website_id");
        final JsonObject settings = new JsonObject();
        settings.addProperty("website_id", websiteId);
        settings.addProperty("helpdesk_enabled", helpdeskWebsites.contains(websiteId));
        send(conn, "website:settings", settings);
        final JsonObject session = join(conn, websiteId, query.get("session_id"));
        if (query.containsKey("token_id")) {
            session.addProperty("token_id", query.get("token_id"));
        }
        print(session, "session:joined");
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        final JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
        final String name = frame.get("name").getAsString();
        final JsonObject data = frame.has("data") ? frame.getAsJsonObject("data") : new JsonObject();
        JsonObject session = conn.getAttachment();
        switch (name) {
            case "session:join":
                session = join(conn, session.get("website_id").getAsString(),
                        data.get("session_id").getAsString());
                break;
            case "session:purge":
                purge(session);
                break;
            case "session:set_data":
                merge(data.getAsJsonObject("data"), session.getAsJsonObject("data"));
                break;
            case "session:set_segments":
                if (data.get("replace").getAsBoolean()) {
                    session.add("segments", new JsonArray());
                }
                session.getAsJsonArray("segments").addAll(data.getAsJsonArray("segments"));
                break;
            case "session:push_events":
                session.getAsJsonArray("events").addAll(data.getAsJsonArray("events"));
                break;
            case "session:set_user":
                merge(data, session.getAsJsonObject("user"));
                break;
            case "session:set_push_token":
                session.add("push", data);
                break;
            case "message:send":
                data.addProperty("timestamp", System.currentTimeMillis());
                session.getAsJsonArray("messages").add(data);
                for (WebSocket other : getConnections()) {
                    if (other.getAttachment() == session) {
                        send(other, other == conn ? "message:sent" : "message:received", data);
                    }
                }
                break;
            case "helpdesk:open":
            case "helpdesk:article:open":
                final JsonObject request = data.deepCopy();
                request.addProperty("name", name);
                session.getAsJsonArray("helpdesk").add(request);
                break;
            default:
                print(session, name + " is unknown, ignored");
                return;
        }
        print(session, name);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception exception) {
        System.err.println("relay: " + exception);
    }

    @Override
    public void onStart() {
        System.out.println("relay: listening on ws://localhost:" + getPort() + "/");
        started.countDown();
    }

    /**
     * Joins the socket to the session when the relay knows it for that website, else to a new one,
     * and answers session:joined.
     */
    private JsonObject join(WebSocket conn, String websiteId, String sessionId) {
        JsonObject session = sessions.get(sessionId);
        if (session == null || !session.get("website_id").getAsString().equals(websiteId)) {
            session = new JsonObject();
            session.addProperty("session_id", "session_" + UUID.randomUUID());
            session.addProperty("website_id", websiteId);
            purge(session);
            session.add("helpdesk", new JsonArray());
            sessions.put(session.get("session_id").getAsString(), session);
        }
        conn.setAttachment(session);
        final JsonObject joined = new JsonObject();
        joined.add("session_id", session.get("session_id"));
        send(conn, "session:joined", joined);
        return session;
    }

    /** Empties the session's data, segments, events, user fields and messages. */
    private static void purge(JsonObject session) {
        session.add("data", new JsonObject());
        session.add("segments", new JsonArray());
        session.add("events", new JsonArray());
        session.add("user", new JsonObject());
        session.add("messages", new JsonArray());
    }

    private static void merge(JsonObject source, JsonObject destination) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            destination.add(entry.getKey(), entry.getValue());
        }
    }

    private static void send(WebSocket conn, String name, JsonObject data) {
        if (conn.isOpen()) {
            final JsonObject frame = new JsonObject();
            frame.addProperty("name", name);
            frame.add("data", data);
            conn.send(frame.toString());
        }
    }

    private void print(JsonObject session, String what) {
        final String line = "relay: " + session.get("session_id").getAsString() + " " + what +
                " -> " + session;
        lines.add(line);
        System.out.println(line);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
