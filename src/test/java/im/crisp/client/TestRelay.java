/*
 * Shared helpers for Robolectric tests that talk to a local RelayServer. get starts the server
 * once and keeps it in a static field, on the port taken from the SDK's relay URL resource, so the
 * SDK's socket reaches it without other setup. openChatbox and closeChatbox drive ChatActivity
 * through its lifecycle, then block in await until Crisp reports the session loaded or cleared.
 * The server keeps running, and keeps its session records, across tests.
 */
package im.crisp.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.ui.ChatActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/**
 * Starts the relay stand-in of stubs/ once for all tests, and drives the chatbox against it.
 */
public final class TestRelay {
    /**
     * The one website id handed to the relay at start. SessionTest expects helpdesk requests to
     * reach the relay for this website and to be refused for another one.
     */
    public static final String HELPDESK_WEBSITE = "website-with-helpdesk";

    private static RelayServer relay;

    /**
     * Starts the relay on the port of the SDK's relay address, once
     */
    public static synchronized RelayServer get(Context context) throws InterruptedException {
        if (relay == null) {
            relay = new RelayServer(URI.create(context.getString(R.string.crisp_sdk_relay_url))
                    .getPort(), Collections.singleton(HELPDESK_WEBSITE));
            relay.startAndWait();
        }
        return relay;
    }

    /**
     * Runs the main looper until the condition holds
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds from now. Each round first idles the main looper so posted
        // callbacks run on this thread, then checks the condition, then sleeps 10 ms so socket
        // threads can progress.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Opens the chatbox screen as the host app does, and waits for the session to load
     */
    public static ActivityController<ChatActivity> openChatbox(Context context)
            throws InterruptedException {
        get(context);
        // setup runs create, start and resume, so onCreate has already begun connecting when this
        // returns.
        final ActivityController<ChatActivity> chatbox =
                Robolectric.buildActivity(ChatActivity.class).setup();
        await(() -> Crisp.getSessionIdentifier(context) != null);
        return chatbox;
    }

    /**
     * Goes back from the chatbox, and waits for its connection to end
     */
    public static void closeChatbox(ActivityController<ChatActivity> chatbox, Context context)
            throws InterruptedException {
        // Calls onBackPressed directly, which in ChatActivity reports the close to Crisp. The wait
        // ends once the session identifier is cleared.
        chatbox.get().onBackPressed();
        await(() -> Crisp.getSessionIdentifier(context) == null);
    }
}
