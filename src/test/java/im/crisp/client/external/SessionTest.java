/*
 * End-to-end tests of Crisp's session calls against the shared RelayServer. Each test opens
 * ChatActivity through TestRelay and reads back the relay's JSON for the current session. Values
 * set before a session loads wait in Crisp and are sent once the relay reports the join; values
 * set afterward go out at once. The tests cover that queue's order and merging, a retry after a
 * failed send, the reset paths, and helpdesk requests that depend on website settings.
 */
package im.crisp.client.external;

import static im.crisp.client.TestRelay.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.crisp.client.TestRelay;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.storage.SessionStorage;
import im.crisp.client.internal.ui.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import relay.RelayServer;

/**
 * The client class against the relay stand-in, with the chatbox screen as the start
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RelayServer relay;
    private ActivityController<ChatActivity> chatbox;

    @Before
    public void setUp() throws InterruptedException {
        // Starts the relay on first use and sets the application as context, so Crisp calls work
        // before any chatbox exists.
        relay = TestRelay.get(app);
        Crisp.setAppContext(app);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Only a loaded session has an open chatbox to close. Closing leaves the socket down for
        // the next test.
        if (Crisp.getSessionIdentifier(app) != null) {
            TestRelay.closeChatbox(chatbox, app);
        }
    }

    /**
     * Looks up the relay's record by the session id Crisp currently holds, so it works only while
     * a session is loaded.
     */
    private JsonObject state() {
        return relay.session(Crisp.getSessionIdentifier(app));
    }

    private static JsonObject json(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void valuesSetBeforeLoadReachRelayInOrderAndLaterOnesGoStraightOut() throws Exception {
        Crisp.configure(app, "website-pending");
        Crisp.setUserAvatar("https://example.com/avatar.png");
        Crisp.setUserCompany(new Company("Acme"));
        Crisp.setUserEmail("jane@example.com");
        Crisp.setUserNickname("Jane");
        Crisp.setUserPhone("+33612345678");
        // The two writes to visits merge into one value, the last one, 2. In the relay's data,
        // plan appears and plan.tier does not.
        Crisp.setSessionInt("visits", 1);
        Crisp.setSessionInt("visits", 2);
        Crisp.setSessionBool("plan.tier", true);
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionSegments(Arrays.asList("old", "x"));
        // The true overload replaces the earlier segments. The expected result keeps vip from
        // 'vip', drops '' and the empty string, keeps 'a unchanged, then adds late.
        Crisp.setSessionSegments(Arrays.asList("'vip'", "''", "", "'a"), true);
        Crisp.setSessionSegment("late");
        Crisp.pushSessionEvent(new SessionEvent("signed_up", null));
        Crisp.showMessage(new Content("Hello"));
        // Nothing has loaded yet, so every value above is still waiting.
        assertNull(Crisp.getSessionIdentifier(app));

        chatbox = TestRelay.openChatbox(app);
        // The message is the last item applied, so once it is on the relay the earlier values have
        // landed too.
        await(() -> state().getAsJsonArray("messages").size() == 1);
        final JsonObject state = state();
        assertEquals(json("{avatar: 'https://example.com/avatar.png', company: {name: 'Acme'}," +
                "email: 'jane@example.com', nickname: 'Jane', phone: '+33612345678'}"),
                state.get("user"));
        assertEquals(json("{visits: 2, plan: 'pro'}"), state.get("data"));
        assertEquals(json("{s: ['vip', \"'a\", 'late']}").get("s"), state.get("segments"));
        assertEquals(json("{e: [{name: 'signed_up'}]}").get("e"), state.get("events"));
        assertEquals("Hello", state.getAsJsonArray("messages").get(0).getAsJsonObject()
                .getAsJsonObject("content").get("text").getAsString());
        // Relay log lines read "relay: <session> <event> -> ..."; the prefix and " ->" mark the
        // ends of the event name extracted below.
        final String prefix = "relay: " + Crisp.getSessionIdentifier(app) + " ";
        final List<String> applied = relay.lines().stream().filter(l -> l.startsWith(prefix))
                .map(l -> l.substring(prefix.length(), l.indexOf(" ->"))).collect(Collectors.toList());
        // There is one set_user per user field, and the four data calls are merged into a single
        // set_data. Events are pushed before segments even though segments were set first.
        assertEquals(Arrays.asList("session:joined", "session:set_user", "session:set_user",
                "session:set_user", "session:set_user", "session:set_user", "session:set_data",
                "session:push_events", "session:set_segments", "message:send"), applied);

        // After the load, values go straight out, and the segments grow from 3 to 4.
        Crisp.setUserNickname("Janet");
        Crisp.setSessionSegment("after");
        await(() -> state().getAsJsonArray("segments").size() == 4);
        assertEquals("Janet", state().getAsJsonObject("user").get("nickname").getAsString());
    }

    @Test
    public void valueWhoseSendFailedIsSentOnNextLoad() throws Exception {
        Crisp.configure(app, "website-retry");
        Crisp.setUserEmail("retry@example.com");
        // Loaded with no connection: the send fails and the email stays waiting.
        Crisp.handleSessionLoaded("no-connection");
        // Marks the socket down again before the real connection below.
        Crisp.markSocketDisconnected();

        chatbox = TestRelay.openChatbox(app);
        // The email left waiting by the failed send goes out on this second load.
        await(() -> state().getAsJsonObject("user").has("email"));
        assertEquals("retry@example.com", state().getAsJsonObject("user").get("email").getAsString());
    }

    @Test
    public void changedWebsiteDropsWaitingCallsAndPushTokenCarriesNotificationsFlag()
            throws Exception {
        Crisp.configure(app, "website-first");
        Crisp.setUserNickname("Dropped");
        // Switching website drops the nickname queued for the first one, so the relay's user
        // object ends up empty.
        Crisp.configure(app, "website-second");
        Crisp.enableNotifications(app, false);
        chatbox = TestRelay.openChatbox(app);

        // Sent after the load, the push token carries the notifications flag that was set to false
        // before opening.
        Crisp.updatePushToken(app, "push-1");
        await(() -> state().has("push"));
        assertEquals(json("{token: 'push-1', notifications: false}"), state().get("push"));
        assertEquals("website-second", state().get("website_id").getAsString());
        assertEquals(0, state().getAsJsonObject("user").size());
    }

    @Test
    public void resetsPurgeLoadedSessionOrRejoinStoredOneThenClearStorage() throws Exception {
        Crisp.configure(app, "website-reset");
        chatbox = TestRelay.openChatbox(app);
        final String sessionId = Crisp.getSessionIdentifier(app);
        Crisp.setSessionString("key", "value");
        await(() -> state().getAsJsonObject("data").has("key"));
        // On a loaded session, resetChatSession clears the session's data on the relay.
        Crisp.resetChatSession(app);
        await(() -> state().getAsJsonObject("data").size() == 0);

        TestRelay.closeChatbox(chatbox, app);
        final SessionStorage store = SessionStorage.getInstance(app);
        // Closing the chatbox keeps the session id in storage.
        assertEquals(sessionId, store.getSessionId());
        // With no connection open, resetSession clears storage, and the relay log shows a join for
        // the stored id.
        Crisp.resetSession(app, false);
        await(() -> store.getSessionId() == null);
        await(() -> relay.lines().stream()
                .anyMatch(l -> l.startsWith("relay: " + sessionId + " session:join ->")));
    }

    @Test
    public void helpdeskWaitsForSettingsAndOpenChatbox() throws Exception {
        Crisp.configure(app, TestRelay.HELPDESK_WEBSITE);
        // Two requests are made before the load, and only the article request ends up on the
        // relay, as the single helpdesk entry.
        Crisp.searchHelpdesk(app);
        Crisp.openHelpdeskArticle(app, "en", "setup");
        chatbox = TestRelay.openChatbox(app);
        await(() -> state().getAsJsonArray("helpdesk").size() == 1);
        assertEquals(json("{name: 'helpdesk:article:open', locale: 'en', query: 'setup'}"),
                state().getAsJsonArray("helpdesk").get(0));

        // With the chatbox closed, the request waits for it and for the settings it brings.
        TestRelay.closeChatbox(chatbox, app);
        // Requested with no chatbox open, this waits until the next chatbox loads and then arrives
        // as helpdesk:open.
        Crisp.searchHelpdesk(app);
        chatbox = TestRelay.openChatbox(app);
        await(() -> state().getAsJsonArray("helpdesk").size() == 2);
        assertEquals(json("{name: 'helpdesk:open'}"), state().getAsJsonArray("helpdesk").get(1));
    }

    @Test
    public void helpdeskIsRefusedWhenWebsiteHasItOff() throws Exception {
        Crisp.configure(app, "website-without-helpdesk");
        chatbox = TestRelay.openChatbox(app);
        Crisp.searchHelpdesk(app);
        Crisp.openHelpdeskArticle(app, "en", "setup");
        // The nickname serves as a marker: once it lands, the helpdesk calls made before it have
        // been handled, and none of them reached the relay.
        Crisp.setUserNickname("Jane");
        await(() -> state().getAsJsonObject("user").has("nickname"));
        assertEquals(0, state().getAsJsonArray("helpdesk").size());
        // The settings stored for this website keep helpdesk off.
        assertFalse(SessionStorage.getInstance(app).getSettings().isHelpdeskEnabled());
    }
}
