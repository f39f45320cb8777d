/*
 * Unit tests for Crisp's static logging, callback and configuration state, with no relay involved.
 * Events are fed straight through Crisp's internal hooks. Crisp keeps this state statically across
 * tests, so each test undoes what it can: the log level goes back to WARN and both callbacks are
 * removed.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import im.crisp.client.external.Logger.Level;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.storage.SessionStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrispTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logLevelFiltersAndFirstCustomLoggerReplacesConsole() {
        // Cleared first so the counts below cover only the lines written by this test.
        ShadowLog.clear();
        // With no custom logger yet, output goes to the console logger. WARN passes and INFO is
        // filtered, so the starting level sits above INFO. The entry carries Log.WARN priority
        // through ConsoleLogger's ordinal mapping.
        Crisp.log(Level.WARN, "Test", "to console");
        Crisp.log(Level.INFO, "Test", "filtered at WARN");
        assertEquals(1, ShadowLog.getLogsForTag("Test").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Test").get(0).type);

        final List<String> logged = new ArrayList<>();
        final Logger logger = new Logger() {
            @Override
            public void log(@NonNull Level level, @NonNull String tag, @NonNull String msg) {
                logged.add(level + " " + msg);
            }

            @Override
            public void log(@NonNull String msg, @NonNull Throwable throwable) {
                logged.add("error " + msg);
            }
        };
        // The second add of the same instance is refused with a WARN line. That line already goes
        // to the custom logger and not to the console, which shows the first custom logger
        // replacing the console.
        Crisp.addLogger(logger);
        Crisp.addLogger(logger);
        Crisp.log(Level.ERROR, "Test", "to custom");
        Crisp.logError("failure", new RuntimeException());
        // The expected list shows a level-change notice logged at INFO after the change takes
        // effect: it is absent for ERROR and for the final WARN, and present for DEBUG.
        Crisp.setLogLevel(Level.ERROR);
        Crisp.log(Level.WARN, "Test", "filtered at ERROR");
        Crisp.setLogLevel(Level.DEBUG);
        Crisp.log(Level.DEBUG, "Test", "passes at DEBUG");
        Crisp.setLogLevel(Level.WARN);

        assertEquals(Arrays.asList("WARN Logger already added, ignoring...", "ERROR to custom",
                "error failure", "INFO Log level set to DEBUG", "DEBUG passes at DEBUG"), logged);
        // The console still holds only the first line, so every later message went to the custom
        // logger alone.
        assertEquals(1, ShadowLog.getLogsForTag("Test").size());
    }

    @Test
    public void callbacksAreKeptOnceAndEachEventReachesEveryOne() {
        final List<String> first = new ArrayList<>(), second = new ArrayList<>();
        final EventsCallback firstCallback = recorder(first), secondCallback = recorder(second);
        // Adding firstCallback twice keeps one copy, so each event appears once in its list.
        Crisp.addCallback(firstCallback);
        Crisp.addCallback(firstCallback);
        Crisp.addCallback(secondCallback);
        final Message message = new Message(7, new Content("Hello"), 1);

        Crisp.handleSessionLoaded("session-1");
        // markSocketDisconnected fires no callback; the expected list has no entry between loaded
        // and opened.
        Crisp.markSocketDisconnected();
        Crisp.onChatboxOpened(app);
        Crisp.onMessageSent(message);
        Crisp.onMessageReceived(message);
        Crisp.handleChatboxClosed(app);
        assertEquals(Arrays.asList("loaded session-1", "opened", "sent " + message,
                "received " + message, "closed"), first);
        assertEquals(first, second);

        // After the removal only secondCallback records. first stays at 5 events, and second adds
        // opened and closed, 5 + 2 = 7.
        Crisp.removeCallback(firstCallback);
        Crisp.onChatboxOpened(app);
        Crisp.handleChatboxClosed(app);
        // Removed so later tests that use the shared static callbacks do not record into these
        // lists.
        Crisp.removeCallback(secondCallback);
        assertEquals(5, first.size());
        assertEquals(7, second.size());
    }

    @Test
    public void configureStoresWebsiteAndTokenOnlyUntilConnected() {
        final SessionStorage store = SessionStorage.getInstance(app);
        // Ignored before configure: no token is stored.
        Crisp.setTokenID(app, "before-configure");
        assertNull(store.getTokenId());

        Crisp.configure(app, "website-1", "token-1");
        // Configuring the same website without a token keeps the stored token. The boolean
        // overload called with true clears it.
        Crisp.configure(app, "website-1");
        assertEquals("token-1", store.getTokenId());
        Crisp.setTokenID(app, "token-2");
        assertEquals("token-2", store.getTokenId());
        Crisp.configure(app, "website-1", true);
        assertNull(store.getTokenId());

        // While marked connected, configure, setTokenID and enableNotifications leave storage
        // untouched: the website stays website-1, the token stays null and notifications stay on.
        Crisp.markSocketConnected();
        Crisp.configure(app, "website-2", "token-3");
        Crisp.setTokenID(app, "token-4");
        Crisp.enableNotifications(app, false);
        assertEquals("website-1", store.getWebsiteId());
        assertNull(store.getTokenId());
        assertTrue(store.isNotificationsEnabled());

        // Once disconnected, enableNotifications writes to storage again.
        Crisp.markSocketDisconnected();
        Crisp.enableNotifications(app, false);
        assertFalse(store.isNotificationsEnabled());
    }

    /**
     * Records each callback as a short string, so the order and payload of all events compare as
     * one list.
     */
    private static EventsCallback recorder(List<String> events) {
        return new EventsCallback() {
            @Override
            public void onSessionLoaded(@NonNull String sessionId) {
                events.add("loaded " + sessionId);
            }

            @Override
            public void onChatOpened() {
                events.add("opened");
            }

            @Override
            public void onChatClosed() {
                events.add("closed");
            }

            @Override
            public void onMessageSent(@NonNull Message message) {
                events.add("sent " + message);
            }

            @Override
            public void onMessageReceived(@NonNull Message message) {
                events.add("received " + message);
            }
        };
    }
}
