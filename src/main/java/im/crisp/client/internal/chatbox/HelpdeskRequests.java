/*
 * Holds the socket event that asks the relay to open one helpdesk article. It is a SocketEvent
 * whose data object the constructor fills in.
 */
package im.crisp.client.internal.chatbox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.internal.events.SocketEvent;

/**
 * The requests that open the Helpdesk in the chatbox
 */
public final class HelpdeskRequests {

    /**
     * Opens a Helpdesk article
     */
    public static final class HelpdeskArticleRequest extends SocketEvent {

        public HelpdeskArticleRequest(@NonNull final String locale, @NonNull final String query,
                                      @Nullable final String format,
                                      @Nullable final String rootLocale) {
            super("helpdesk:article:open", new JsonObject());
            getData().addProperty("locale", locale);
            getData().addProperty("query", query);
            // A null format or root locale is added as a JSON null member rather than left out of
            // the data object.
            getData().addProperty("format", format);
            getData().addProperty("root_locale", rootLocale);
        }
    }
}
