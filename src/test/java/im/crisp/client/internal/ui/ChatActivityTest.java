/*
 * Drives a real ChatActivity against the shared relay. Two messages end up in the list in order:
 * one shown before opening, and one sent by a second socket joined to the same session. The same
 * test then feeds window insets into the layout root and checks the margins and padding set by the
 * bottom-sheet insets handler, with and without a keyboard. Finally it checks that going back
 * finishes the screen.
 */
package im.crisp.client.internal.ui;

import static im.crisp.client.TestRelay.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.TestRelay;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.display.DisplayUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void chatboxListsMessagesLaysOutInsetsAndClosesOnBack() throws Exception {
        Crisp.setAppContext(app);
        Crisp.configure(app, "website-chatbox");
        // Shown before the session loads, this message waits and then appears as the chatbox's
        // first row.
        Crisp.showMessage(new Content("Hello from the app"));
        final ActivityController<ChatActivity> chatbox = TestRelay.openChatbox(app);
        final ChatActivity activity = chatbox.get();
        final RecyclerView messages = activity.findViewById(R.id.crisp_sdk_messages);
        await(() -> messages.getAdapter().getItemCount() == 1);

        // A second socket joined to the same session sends a message, which the chatbox receives.
        final String sessionId = Crisp.getSessionIdentifier(app);
        // The query parameters join this raw socket to the same website and session the chatbox is
        // on.
        final WebSocketClient operator = new WebSocketClient(URI.create(app.getString(
                R.string.crisp_sdk_relay_url) + "?website_id=website-chatbox&session_id=" + sessionId)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The count below reaches 2, so this message arrives at the chatbox as a new row
                // rather than replacing the first.
                send("{\"name\":\"message:send\",\"data\":{\"fingerprint\":1,\"content\":{\"text\":\"Hello from the operator\"}}}");
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        operator.connectBlocking();
        await(() -> messages.getAdapter().getItemCount() == 2);
        operator.closeBlocking();
        // Measuring and laying out the list at 480 by 800 creates its rows as children; without
        // this, getChildAt has no rows to return.
        messages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 480, 800);
        assertEquals("Hello from the app", ((TextView) messages.getChildAt(0)).getText().toString());
        assertEquals("Hello from the operator",
                ((TextView) messages.getChildAt(1)).getText().toString());

        // The bottom sheet sits below the status bar and above the navigation bar, then moves up
        // over the keyboard once it shows.
        final View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final View sheet = activity.findViewById(R.id.crisp_sdk_bottomsheet);
        // Read after a layout pass, because its height is subtracted from the top margin once the
        // keyboard shows.
        final int header = activity.findViewById(R.id.crisp_sdk_fragment_header_placeholder)
                .getMeasuredHeight();
        // The status bar is 24 px at the top and the navigation bar 48 px at the bottom.
        final WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48));
        ViewCompat.dispatchApplyWindowInsets(root, insets.build());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
        // Without a keyboard, the top margin is the status bar plus 10 dp, the bottom margin is 0,
        // and the navigation bar height becomes the sheet's bottom padding.
        assertEquals(24 + DisplayUtils.dpToPx(app, 10), params.topMargin);
        assertEquals(0, params.bottomMargin);
        assertEquals(48, sheet.getPaddingBottom());

        ViewCompat.dispatchApplyWindowInsets(root, insets
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        params = (FrameLayout.LayoutParams) root.getLayoutParams();
        assertTrue(header > 0);
        // With a 300 px keyboard, the top margin becomes 24 minus the header height and the bottom
        // margin takes the keyboard height. The sheet's bottom padding drops to 0.
        assertEquals(24 - header, params.topMargin);
        assertEquals(300, params.bottomMargin);
        assertEquals(0, sheet.getPaddingBottom());

        TestRelay.closeChatbox(chatbox, app);
        // ChatActivity's back handler does not call finish itself, so finishing here comes from
        // Crisp's close handling.
        assertTrue(activity.isFinishing());
    }
}
