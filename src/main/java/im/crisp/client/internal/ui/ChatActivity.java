/*
 * Hosts the chat screen. onCreate builds a vertical message list with spacing, hands window insets
 * to a bottom-sheet handler, registers the screen with ChatboxManager and opens the socket
 * connection. Messages reach the list through ChatboxManager.showMessage, which forwards to
 * showMessage here; the adapter then appends the message or replaces one with the same id. A back
 * press reports the close to Crisp instead of finishing the screen directly, and onDestroy
 * unregisters the screen so ChatboxManager stops holding it.
 */
package im.crisp.client.internal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.decoration.SpacingItemDecoration;
import im.crisp.client.internal.display.DisplayUtils;
import im.crisp.client.internal.socket.SocketClient;
import im.crisp.client.internal.util.BottomSheetInsetsHandler;

import java.util.ArrayList;

/**
 * The chatbox screen, which the host app starts. Opening it connects to the relay; going back
 * closes it.
 */
public final class ChatActivity extends Activity {
    /**
     * Created with the activity, so the list starts empty on each new screen and lives only as
     * long as the activity does.
     */
    private final MessagesAdapter adapter = new MessagesAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crisp_sdk_activity_chat);

        final RecyclerView messages = findViewById(R.id.crisp_sdk_messages);
        messages.setLayoutManager(new LinearLayoutManager(this));
        messages.addItemDecoration(new SpacingItemDecoration(this, RecyclerView.VERTICAL, 10));
        messages.setAdapter(adapter);

        // The first child of the content frame is the inflated layout's root. The insets handler
        // changes its layout params, which is where ChatActivityTest reads the margins.
        final View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        final BottomSheetInsetsHandler insetsHandler = new BottomSheetInsetsHandler(getWindow());
        // The same handler takes both the static insets and the keyboard animation, so the margins
        // follow the keyboard as well as the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsHandler);
        ViewCompat.setWindowInsetsAnimationCallback(root, insetsHandler);

        // The screen is attached before the socket connects because ChatboxManager.showMessage
        // drops messages while no chatbox is attached.
        Crisp.setAppContext(this);
        ChatboxManager.attach(this);
        Crisp.onChatboxOpened(this);
        SocketClient.getInstance().connect();
    }

    /**
     * super.onBackPressed is not called, so the screen finishes only if Crisp.handleChatboxClosed
     * finishes it; ChatActivityTest sees it finishing after this call.
     */
    @Override
    public void onBackPressed() {
        Crisp.handleChatboxClosed(this);
    }

    @Override
    protected void onDestroy() {
        // detach ignores a screen that is no longer the attached one, so a newer chatbox stays
        // registered when an older one is destroyed later.
        ChatboxManager.detach(this);
        super.onDestroy();
    }

    /**
     * Package-private entry used by ChatboxManager; it ends in adapter notifications, so it
     * belongs on the main thread.
     */
    void showMessage(@NonNull ChatMessage message) {
        adapter.show(message);
    }

    private static final class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<ChatMessage> messages = new ArrayList<>();

        /**
         * A linear scan by id, so each call costs time in proportion to the list size. A new id is
         * appended, and notifyItemInserted gets its index, which is the size minus one.
         */
        void show(@NonNull ChatMessage message) {
            // A message listed under the same fingerprint is replaced, so a local message shows
            // once after the relay has stored it.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getId() == message.getId()) {
                    messages.set(i, message);
                    notifyItemChanged(i);
                    return;
                }
            }
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are plain TextViews built in code with 8 dp padding on every side, so all
            // positions share one kind of holder.
            final TextView text = new TextView(parent.getContext());
            final int padding = DisplayUtils.dpToPx(parent.getContext(), 8);
            text.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(messages.get(position).getContent().getText());
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
