/*
 * Drives the SDK end to end in a Robolectric test. It starts a relay server, then sets up the
 * Crisp class with a logger and an event callback that both print to standard output. It queues
 * user and session data before any session exists, then opens the chat activity. It waits for a
 * session identifier and for rows in the chatbox list, and prints each row's text. Finally it
 * presses back and waits for the identifier to clear. Every wait pumps the paused main looper,
 * which is what delivers the events that the socket thread posts there.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.ui.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/**
 * A host app of the SDK, run under Robolectric against the relay stand-in of stubs/:
 * mvn -q test -Dtest=ChatboxExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatboxExample {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The port comes from the same relay URL resource that SocketConnection.connect builds its
        // address from, so the server listens where the SDK will dial.
        new RelayServer(URI.create(app.getString(R.string.crisp_sdk_relay_url)).getPort(),
                Collections.emptyList()).startAndWait();

        // The app context must come first: SocketConnection.connect fails with an
        // IllegalStateException while it is unset.
        Crisp.setAppContext(app);
        // By Logger.Level.isAtLeast, an INFO threshold admits INFO, WARN and ERROR messages but
        // not DEBUG ones.
        Crisp.setLogLevel(Logger.Level.INFO);
        Crisp.addLogger(new Logger() {
            @Override
            public void log(@NonNull Level level, @NonNull String tag, @NonNull String msg) {
                System.out.println("app: log " + level + " " + msg);
            }

            @Override
            public void log(@NonNull String msg, @NonNull Throwable throwable) {
                System.out.println("app: error " + msg + ": " + throwable);
            }
        });
        Crisp.configure(app, "example-website");
        Crisp.addCallback(new EventsCallback() {
            @Override
            public void onSessionLoaded(@NonNull String sessionId) {
                System.out.println("app: onSessionLoaded " + sessionId);
            }

            @Override
            public void onChatOpened() {
                System.out.println("app: onChatOpened");
            }

            @Override
            public void onChatClosed() {
                System.out.println("app: onChatClosed");
            }

            @Override
            public void onMessageSent(@NonNull Message message) {
                System.out.println("app: onMessageSent " + message);
            }

            @Override
            public void onMessageReceived(@NonNull Message message) {
                System.out.println("app: onMessageReceived " + message);
            }
        });

        // Set before the session loads: each waits, then goes out once it has loaded.
        Crisp.setUserEmail("jane@example.com");
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionSegment("example");
        Crisp.pushSessionEvent(new SessionEvent("example_started", null));
        Crisp.showMessage(new Content("Welcome to the example!"));

        // setup() takes the activity through create, start and resume in one call.
        final ActivityController<ChatActivity> chatbox =
                Robolectric.buildActivity(ChatActivity.class).setup();
        // Returns when the identifier is known or when the wait runs out; running out is not
        // reported, so the next line may print null.
        waitFor(() -> Crisp.getSessionIdentifier(app) != null);
        System.out.println("app: session id " + Crisp.getSessionIdentifier(app));

        final RecyclerView messages = chatbox.get().findViewById(R.id.crisp_sdk_messages);
        waitFor(() -> messages.getChildCount() > 0);
        for (int i = 0; i < messages.getChildCount(); i++) {
            // Each child is cast to TextView, so this loop relies on the rows being plain text
            // views.
            System.out.println("app: chatbox lists \"" +
                    ((TextView) messages.getChildAt(i)).getText() + "\"");
        }

        chatbox.get().onBackPressed();
        waitFor(() -> Crisp.getSessionIdentifier(app) == null);
    }

    /**
     * Runs the app's main looper until the condition holds
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds. Each round advances the main looper clock by 20 ms, running the
        // tasks that fell due, then sleeps 20 ms of real time so the WebSocket thread can receive
        // frames and post them. One wait is therefore bounded at about 10 s.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
