package im.crisp.client.external;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.external.Logger.Level;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.chatbox.HelpdeskRequests;
import im.crisp.client.internal.chatbox.PurgeRequest;
import im.crisp.client.internal.events.SocketEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.request.SessionJoinRequest;
import im.crisp.client.internal.socket.SocketClient;
import im.crisp.client.internal.socket.SocketConnection;
import im.crisp.client.internal.storage.SessionStorage;
import im.crisp.client.internal.ui.ChatboxManager;
import im.crisp.client.internal.util.ConsoleLogger;
import im.crisp.client.internal.util.JsonUtils;
import im.crisp.client.internal.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The main client
 */
public final class Crisp {

    public static final String TAG = "Crisp";

    private static final JsonObject sessionData = new JsonObject();
    private static final ArrayList<SessionEvent> pendingSessionEvents = new ArrayList<>();
    private static final ArrayList<Content> pendingMessages = new ArrayList<>();
    private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();
    /**
     * Allows 1 to 50 ASCII letters, digits, underscores or hyphens. "plan_tier-2" passes, while ""
     * and "plan.tier" do not.
     */
    private static final Pattern SESSION_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]{1,50}$");
    private static final List<Character> QUOTE_CHARS = Arrays.asList('\'', '"');

    private static Logger.Level logLevel;
    /**
     * Not final because a replace call swaps in a new list.
     */
    private static ArrayList<String> pendingSessionSegments;
    private static Company pendingCompany;
    private static HelpdeskRequests.HelpdeskArticleRequest pendingHelpdeskArticle;
    private static Context appContext;
    private static String pendingEmail;
    private static String pendingNickname;
    private static String pendingAvatar;
    private static String pendingPhone;
    private static ConsoleLogger defaultLogger;
    private static boolean sessionLoaded;
    private static boolean socketConnected;
    private static boolean chatboxOpened;
    private static boolean helpdeskPending;
    private static boolean replaceSegments;

    static {
        logLevel = Level.WARN;
        defaultLogger = new ConsoleLogger();
        pendingSessionSegments = new ArrayList<>();
    }

    /**
     * Static initializers run in source order, so this field must stay below the static block.
     * Moved above it, it would wrap a null defaultLogger, and log() would then call a method on
     * null.
     */
    private static final CopyOnWriteArrayList<Logger> loggers =
            new CopyOnWriteArrayList<>(Collections.singleton(defaultLogger));

    /**
     * Clears every pending call and cached value
     */
    private static void resetState() {
        pendingAvatar = null;
        pendingCompany = null;
        pendingEmail = null;
        pendingNickname = null;
        pendingPhone = null;

        // Emptied in place because sessionData is final and shared with the setters.
        JsonUtils.clearProperties(sessionData);
        pendingSessionEvents.clear();
        pendingSessionSegments.clear();
        // Cleared together with the list so that a later append is not flushed as a replace.
        replaceSegments = false;
        pendingMessages.clear();

        helpdeskPending = false;
        pendingHelpdeskArticle = null;
    }

    /**
     * The method is looked up by name on each dispatch. A NoSuchMethodException is only logged at
     * DEBUG, so renaming an EventsCallback method silences that event without failing.
     */
    private static void dispatchChatClosed() {
        try {
            dispatchCallback(EventsCallback.class.getMethod("onChatClosed"));
        } catch (NoSuchMethodException exception) {
            log(Level.DEBUG, TAG, "EventsCallback.onChatClosed() method not found");
        }
    }

    private static void dispatchChatOpened() {
        try {
            dispatchCallback(EventsCallback.class.getMethod("onChatOpened"));
        } catch (NoSuchMethodException exception) {
            log(Level.DEBUG, TAG, "EventsCallback.onChatOpened() method not found");
        }
    }

    /**
     * Configures the website parameter
     * @param context Android {@link Context}
     * @param websiteId Website ID
     * @see #configure(Context, String, String)
     */
    public static void configure(@NonNull final Context context,
                                 @NonNull final String websiteId) {
        // Passes updateToken false, so any stored token is kept.
        configureInternal(context, websiteId, null, false);
    }

    /**
     * Gets the static {@link Context} for convenient access from non-Android classes
     * @return non-null when {@link #setAppContext(Context)} called
     */
    @Nullable
    public static Context getAppContext() {
        // Null until setAppContext has run.
        return appContext;
    }

    /**
     * Opens the requested Helpdesk article in the chatbox
     * @param context Android {@link Context}
     * @param locale Locale
     * @param query Query
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String locale,
                                           @NonNull final String query) {
        openHelpdeskArticle(context, locale, query, null, null);
    }

    /**
     * Sets the session segment
     * @param segment Segment value
     * @see #setSessionSegments(List)
     * @see #setSessionSegments(List, boolean)
     * @see #setSessionSegment(String, boolean)
     */
    public static void setSessionSegment(@NonNull final String segment) {
        setSessionSegment(segment, false);
    }

    /**
     * Sets the session segments, stripping them if necessary.
     * Existing session segments will not be replaced.
     * Each call will append to existing segments
     * @param segments Segment values
     * @see #setSessionSegment(String)
     * @see #setSessionSegment(String, boolean)
     * @see #setSessionSegments(List, boolean)
     */
    public static void setSessionSegments(@NonNull final List<String> segments) {
        setSessionSegments(segments, false);
    }

    /**
     * Configures the website and token parameters
     * @param context Android {@link Context}
     * @param websiteId Website ID
     * @param tokenId Token ID
     * @see #setTokenID(Context, String)
     */
    public static void configure(@NonNull final Context context,
                                 @NonNull final String websiteId,
                                 @NonNull final String tokenId) {
        configureInternal(context, websiteId, tokenId, true);
    }

    /**
     * Configures the website and token parameters
     * @param context Android {@link Context}
     * @param websiteId Website ID
     * @param tokenId Token ID, may be {@code null}
     * @param updateToken {@code true} to store {@code tokenId} in place of the previous token
     */
    private static void configureInternal(@NonNull final Context context,
                                          @NonNull final String websiteId,
                                          @Nullable final String tokenId,
                                          final boolean updateToken) {
        Level level;
        String msg;
        // Once the socket is connected, configure changes nothing, not even the token.
        if (socketConnected) {
            level = Level.WARN;
            msg = "Crisp.configure called while socket is already connected, ignoring...";
        } else {
            final SessionStorage store = SessionStorage.getInstance(context.getApplicationContext());
            final String previousWebsiteId = store.getWebsiteId();
            // A missing stored website ID counts as a change, so the first configure also clears
            // every waiting call.
            final boolean websiteIdChanged = !(previousWebsiteId != null &&
                    previousWebsiteId.equals(websiteId));
            // The website ID and token are written even when the ID is unchanged. In that case
            // only the reset and its log are skipped.
            store.setWebsiteId(websiteId);
            if (updateToken) {
                store.setTokenId(tokenId);
            }
            if (!websiteIdChanged) {
                return;
            }
            resetState();
            level = Level.INFO;
            msg = "Website has changed, any waiting calls has been cleared...";
        }
        log(level, TAG, msg);
    }

    /**
     * Dispatches the event when message has been sent
     * @param message {@link Message Message} sent
     */
    private static void dispatchMessageSent(@NonNull final Message message) {
        try {
            dispatchCallbackWithArg(EventsCallback.class.getMethod("onMessageSent", Message.class),
                    message);
        } catch (NoSuchMethodException exception) {
            log(Level.DEBUG, TAG, "EventsCallback.onMessageSent(Message) method not found");
        }
    }

    /**
     * Dispatches a received message to the registered callbacks.
     * This is the sole calling point of {@link #dispatchMessageReceived(Message)}.
     * @param message {@link Message Message} received
     */
    public static void onMessageReceived(@NonNull final Message message) {
        dispatchMessageReceived(message);
    }

    /**
     * Enables or disables notifications
     * @param context Android {@link Context}
     * @param enable Enable notifications
     */
    public static void enableNotifications(@NonNull final Context context, final boolean enable) {
        final SessionStorage store = SessionStorage.getInstance(context.getApplicationContext());
        // Notifications can only be changed after configure and before the socket connects.
        if (socketConnected || store.getWebsiteId() == null) {
            log(Level.WARN, TAG, "No website has been configured or session is not loaded yet, aborting...");
            return;
        }
        store.setNotificationsEnabled(enable);
    }

    /**
     * Gets session ID
     * @param context Android {@link Context}
     * @return session ID
     */
    public static String getSessionIdentifier(@NonNull final Context context) {
        // Returns null before the session loads, and also when no joined event is stored.
        if (!sessionLoaded) {
            log(Level.WARN, TAG, "Session is not loaded yet");
            return null;
        }
        final SessionStorage store = SessionStorage.getInstance(context.getApplicationContext());
        final SessionJoinedEvent sessionJoined = store.getSessionJoinedEvent();
        if (sessionJoined != null) {
            return sessionJoined.getSessionId();
        }
        return null;
    }

    /**
     * Dispatches a sent message to the registered callbacks
     * @param message {@link Message Message} sent
     */
    public static void onMessageSent(@NonNull final Message message) {
        dispatchMessageSent(message);
    }

    /**
     * Opens the requested Helpdesk article in the chatbox
     * @param context Android {@link Context}
     * @param locale Locale
     * @param query Query
     * @param format Format
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String locale,
                                           @NonNull final String query,
                                           @Nullable final String format) {
        openHelpdeskArticle(context, locale, query, format, null);
    }

    /**
     * Sets a new session segment, stripping it if necessary.
     * Existing session segments can be replaced
     * @param segment Segment value
     * @param replace {@code true} to replace existing session segments, {@code false} to append
     * @see #setSessionSegments(List)
     * @see #setSessionSegments(List, boolean)
     * @see #setSessionSegment(String)
     */
    public static void setSessionSegment(@NonNull final String segment, final boolean replace) {
        setSessionSegments(Collections.singletonList(segment), replace);
    }

    /**
     * Sets new session segments, stripping them if necessary.
     * Existing session segments can be replaced
     * @param segments Segment values
     * @param replace {@code true} to replace existing session segments, {@code false} to append
     * @see #setSessionSegments(List)
     * @see #setSessionSegment(String)
     * @see #setSessionSegment(String, boolean)
     */
    public static void setSessionSegments(@NonNull final List<String> segments, final boolean replace) {
        // Works on a copy so the caller's list is left untouched. It also lets sanitizeSegments
        // edit the immutable single-element list that setSessionSegment passes in.
        final ArrayList<String> sanitizedSegments = new ArrayList<>(segments);
        sanitizeSegments(sanitizedSegments);
        // Values are written into log messages only at DEBUG level. The same rule holds in every
        // setter below.
        final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
        if (!sessionLoaded) {
            String msg = "Session is not loaded yet, ";
            if (replace) {
                msg += "setting session segments" +
                        (!debug ? "" : ": " + sanitizedSegments);
                // A replace call swaps in its own list and latches replaceSegments, and appends
                // made afterwards join that list. For example, replace ["a"] then append ["b"]
                // before load flushes as a replace with ["a", "b"].
                pendingSessionSegments = sanitizedSegments;
                replaceSegments = true;
            } else {
                msg += "appending session segments" +
                        (!debug ? "" : ": " + sanitizedSegments);
                pendingSessionSegments.addAll(sanitizedSegments);
            }
            msg += "...";
            log(Level.INFO, TAG, msg);
            return;
        }
        // The pending segments and the replace flag are cleared only when the socket client
        // reports success. Otherwise they stay queued for the next session load.
        if (SocketClient.getInstance().updateSessionSegments(sanitizedSegments, replace)) {
            pendingSessionSegments.clear();
            replaceSegments = false;
        }
    }

    /**
     * Dispatches a new callback invocation
     * @param method Callback invoked method
     */
    private static void dispatchCallback(@NonNull final Method method) {
        dispatchCallbackWithArg(method, null);
    }

    private static boolean isValidSessionKey(@NonNull String key) {
        final boolean validKey = SESSION_KEY_PATTERN.matcher(key).matches();
        if (!validKey) {
            log(Level.ERROR, TAG,
                    "Trying to set session data with invalid \"" + key + "\" key, ignoring...\n" +
                            "Session data key must match the " + SESSION_KEY_PATTERN.pattern() +
                            " pattern");
        }
        return validKey;
    }

    /**
     * Called when Socket is closed.
     * Marks the socket as disconnected and the session as not loaded
     */
    public static void markSocketDisconnected() {
        // Clearing sessionLoaded sends later setters back to caching until handleSessionLoaded
        // runs again.
        socketConnected = false;
        sessionLoaded = false;
    }

    /**
     * Called when the session has been loaded.
     * Dispatches the event and flushes every pending call.
     * This is the sole calling point of {@link #dispatchSessionLoaded(String)}
     * @param sessionId Session ID
     */
    public static void handleSessionLoaded(@NonNull final String sessionId) {
        // The flag is set before the pending values are replayed so that each setter below takes
        // its send path instead of caching the value again. Callbacks get onSessionLoaded before
        // any pending value is sent.
        sessionLoaded = true;
        dispatchSessionLoaded(sessionId);
        if (pendingAvatar != null) {
            setUserAvatar(pendingAvatar);
        }
        if (pendingCompany != null) {
            setUserCompany(pendingCompany);
        }
        if (pendingEmail != null) {
            setUserEmail(pendingEmail);
        }
        if (pendingNickname != null) {
            setUserNickname(pendingNickname);
        }
        if (pendingPhone != null) {
            setUserPhone(pendingPhone);
        }

        if (!JsonUtils.isEmpty(sessionData)) {
            flushSessionData();
        }
        if (!pendingSessionEvents.isEmpty()) {
            flushSessionEvents();
        }
        if (!pendingSessionSegments.isEmpty()) {
            // The pending list itself is passed in. setSessionSegments copies it before
            // sanitizing, so clearing pendingSessionSegments after a successful update does not
            // empty the list being sent.
            setSessionSegments(pendingSessionSegments, replaceSegments);
        }
        if (!pendingMessages.isEmpty()) {
            flushLocalMessages();
        }
    }

    /**
     * Configures the website parameter
     * @param context Android {@link Context}
     * @param websiteId Website ID
     * @param immediateConfigure {@code true} to also clear any previously stored token
     * @see #configure(Context, String, String)
     * @see #configure(Context, String)
     */
    public static void configure(@NonNull final Context context,
                                 @NonNull final String websiteId, final boolean immediateConfigure) {
        // With immediateConfigure true the stored token is overwritten with null; with false it is
        // kept.
        configureInternal(context, websiteId, null, immediateConfigure);
    }

    /**
     * Opens the requested Helpdesk article in the chatbox
     * @param context Android {@link Context}
     * @param locale Locale
     * @param query Query
     * @param format Format
     * @param rootLocale Root locale
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String locale,
                                           @NonNull final String query,
                                           @Nullable final String format,
                                           @Nullable final String rootLocale) {
        // The request is stored in pendingHelpdeskArticle so that onSettingsLoaded or
        // onChatboxOpened can replay it when settings are missing or the chatbox is closed. An
        // article request supersedes a plain helpdesk request.
        helpdeskPending = false;
        openHelpdeskArticleInternal(context, pendingHelpdeskArticle =
                new HelpdeskRequests.HelpdeskArticleRequest(locale, query, format, rootLocale));
    }

    /**
     * Dispatches a new callback invocation
     * @param method Callback invoked method
     * @param arg Single method argument, {@code null} for no argument.
     * {@link Object#getClass()} is used to get an argument instance.
     * Accepts only non-primitive types
     */
    private static void dispatchCallbackWithArg(@NonNull final Method method,
                                                @Nullable final Object arg) {
        // Same lock as addCallback and removeCallback, so another thread cannot change the list
        // during dispatch.
        synchronized (callbacks) {
            for (final EventsCallback registeredCallback : callbacks) {
                try {
                    // A null arg means a no-argument call, so a one-argument callback can never be
                    // dispatched with null.
                    if (arg != null) {
                        method.invoke(registeredCallback, arg);
                    } else {
                        method.invoke(registeredCallback);
                    }
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    log(Level.WARN, TAG, "Failed to call EventsCallback." +
                            method.getName() + '(' +
                            ((arg != null) ? arg.getClass().getSimpleName() : "") + ')');
                }
            }
        }
    }

    /**
     * Called when the user closed the chatbox
     * @param context Android {@link Context}
     */
    public static void handleChatboxClosed(@NonNull final Context context) {
        // The flag is cleared first so that helpdesk requests arriving after close are cached
        // rather than sent.
        chatboxOpened = false;
        ChatboxManager.close();
        dispatchChatClosed();
    }

    /**
     * Sets the static {@link Context} for convenient access from non-Android classes
     * @param context Android {@link Context context}, must not be {@code null}
     */
    public static void setAppContext(@NonNull final Context context) {
        // Only the application context is kept, so the static field never holds an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Dispatches the event when message has been received
     * @param message {@link Message Message} received
     */
    private static void dispatchMessageReceived(@NonNull final Message message) {
        try {
            dispatchCallbackWithArg(EventsCallback.class.getMethod("onMessageReceived",
                    Message.class), message);
        } catch (NoSuchMethodException exception) {
            log(Level.DEBUG, TAG, "EventsCallback.onMessageReceived(Message) method not found");
        }
    }

    /**
     * Called when the user wants to access the helpdesk and settings have already been loaded
     * @param settings Settings received
     */
    private static void openHelpdeskFromSettings(@NonNull final SettingsEvent settings) {
        // Same rule as openArticleFromSettings: nothing opens until the chatbox is shown.
        if (chatboxOpened) {
            if (settings.isHelpdeskEnabled()) {
                SocketClient.getInstance().openHelpdesk();
            } else {
                final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
                log(Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not " +
                        "configured for website" + (debug ? " " + settings.getWebsiteId() : "") + ", aborting...");
            }
            helpdeskPending = false;
        } else {
            // A plain helpdesk request drops any pending article. The article is checked first on
            // replay and would otherwise win.
            pendingHelpdeskArticle = null;
            helpdeskPending = true;
            log(Level.INFO, TAG, "Chatbox is not opened yet, caching Open Helpdesk...");
        }
    }

    /**
     * Dispatches the event when session is loaded
     * @param sessionId Session ID
     */
    private static void dispatchSessionLoaded(@NonNull final String sessionId) {
        try {
            dispatchCallbackWithArg(EventsCallback.class.getMethod("onSessionLoaded", String.class),
                    sessionId);
        } catch (NoSuchMethodException exception) {
            log(Level.DEBUG, TAG, "EventsCallback.onSessionLoaded(String) method not found");
        }
    }

    /**
     * Finds the index of the specified {@link EventsCallback}
     * @param callback {@link EventsCallback} instance
     * @return index of the specified {@link EventsCallback} or {@code -1} when not found
     */
    private static int indexOfCallback(@NonNull final EventsCallback callback) {
        // Matches by equals. Both callers hold the callbacks lock while calling this.
        int idx = 0;
        for (final EventsCallback registeredCallback : callbacks) {
            if (callback.equals(registeredCallback)) {
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    public static void log(final Level level, final String tag, final String msg) {
        if (getLogLevel().isAtLeast(level)) {
            // loggers is copy-on-write, so it can be iterated without a lock while addLogger
            // changes it.
            for (final Logger logger : loggers) {
                logger.log(level, tag, msg);
            }
        }
    }

    /**
     * Logs an error using registered {@link Logger logger}s
     * @param msg Message to log, can be empty
     * @param exception Exception having occurred
     */
    public static void logError(@NonNull final String msg, @NonNull final Throwable exception) {
        if (getLogLevel().isAtLeast(Level.ERROR)) {
            for (final Logger logger : loggers) {
                logger.log(msg, exception);
            }
        }
    }

    /**
     * Called when the chatbox has been opened
     * @param context Android {@link Context}
     */
    public static void onChatboxOpened(@NonNull final Context context) {
        // chatboxOpened is set first because the helpdesk paths below act only when it is true. An
        // article request wins over a plain helpdesk request, and the return keeps both from
        // opening.
        chatboxOpened = true;
        dispatchChatOpened();
        if (pendingHelpdeskArticle != null) {
            openHelpdeskArticleInternal(context, pendingHelpdeskArticle);
            return;
        }
        if (helpdeskPending) {
            searchHelpdesk(context);
        }
    }

    /**
     * Called when the website settings have been loaded
     * @param settings Settings received
     */
    public static void onSettingsLoaded(@NonNull final SettingsEvent settings) {
        // Same precedence as onChatboxOpened: a pending article is handled instead of the plain
        // helpdesk.
        if (pendingHelpdeskArticle != null) {
            openArticleFromSettings(settings, pendingHelpdeskArticle);
            return;
        }
        if (helpdeskPending) {
            openHelpdeskFromSettings(settings);
        }
    }

    /**
     * Opens requested Helpdesk article
     * @param context Android {@link Context}
     * @param helpdeskArticle Helpdesk article request
     */
    private static void openHelpdeskArticleInternal(@NonNull Context context,
                                                    @NonNull final
                                                    HelpdeskRequests.HelpdeskArticleRequest helpdeskArticle) {
        final SessionStorage store = SessionStorage.getInstance(context.getApplicationContext());
        final SettingsEvent settings = store.getSettings();
        // Without settings nothing is sent. The request already held in pendingHelpdeskArticle is
        // replayed from onSettingsLoaded.
        if (settings != null) {
            openArticleFromSettings(settings, helpdeskArticle);
            return;
        }
        final String websiteId = store.getWebsiteId();
        log(Level.INFO, TAG, (websiteId != null ?
                "Website settings are not loaded yet" : "No website is configured") +
                ", caching Open Helpdesk Article...");
    }

    /**
     * Called when Helpdesk details have been loaded.
     * Opens Helpdesk article in the chatbox
     * @param settings Settings received
     * @param helpdeskArticle Helpdesk article request
     */
    private static void openArticleFromSettings(@NonNull final SettingsEvent settings,
                                                @NonNull final HelpdeskRequests.HelpdeskArticleRequest helpdeskArticle) {
        // With the chatbox closed the request stays pending, and onChatboxOpened retries it.
        if (chatboxOpened) {
            if (settings.isHelpdeskEnabled()) {
                SocketClient.getInstance().openHelpdeskArticle(helpdeskArticle);
            } else {
                final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
                log(Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not " +
                        "configured for website" + (debug ? " " + settings.getWebsiteId() : "") + ", aborting...");
            }
            // Cleared whether the article opened or was refused, so a disabled helpdesk is not
            // retried on every later event.
            pendingHelpdeskArticle = null;
        }
    }

    /**
     * Resets the chat session
     * @param context Android {@link Context}
     * @param removeOnly {@code true} to only clear the locally stored session
     */
    public static void resetSession(@NonNull final Context context, final boolean removeOnly) {
        // Waiting calls are dropped first, even when removeOnly is true.
        resetState();
        log(Level.INFO, TAG, "Session reset has been requested, any waiting calls has been cleared...");
        SessionStorage sessionStorage =
                SessionStorage.getInstance(context.getApplicationContext());
        String sessionId = sessionStorage.getSessionId();
        SessionJoinedEvent sessionJoinedEvent = sessionStorage.getSessionJoinedEvent();
        // With removeOnly, or without both a stored session ID and a joined event, only local
        // storage is cleared. Otherwise a new connection is opened, the old session ID is sent
        // once "session:joined" arrives, and storage is cleared afterwards.
        if (removeOnly || sessionId == null || sessionJoinedEvent == null) {
            sessionStorage.clearSession();
            return;
        }
        SocketConnection.connect(new SocketConnection.ConnectCallback() {
            @Override
            public void onConnected(@NonNull SocketConnection client) {
                client.subscribe(new SocketConnection.SocketListener() {
                    @Override
                    public void onOpen() {}

                    @Override
                    public void onError(@NonNull Throwable throwable) {
                        finish();
                    }

                    @Override
                    public void onEvent(@NonNull SocketEvent event) {
                        // Other events are ignored; the listener waits for this one event name.
                        if ("session:joined".equals(event.getName())) {
                            client.send(new SessionJoinRequest(sessionId));
                            finish();
                        }
                    }

                    // Every outcome (joined, error or close) clears the stored session and
                    // detaches this listener, so a reset always ends with local storage cleared.
                    private void finish() {
                        sessionStorage.clearSession();
                        client.unsubscribe(this);
                    }

                    @Override
                    public void onClose() {
                        finish();
                    }
                });
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                // A failed connection still clears the local session.
                sessionStorage.clearSession();
            }
        });
    }

    /**
     * Sends the new push token when the session is loaded
     * @param context Android {@link Context}
     * @param tokenId Push token
     */
    public static void updatePushToken(@NonNull final Context context,
                                       @NonNull final String tokenId) {
        // Without a loaded session the token is dropped, not cached, and nothing replays it on
        // load.
        if (sessionLoaded) {
            SocketClient.getInstance().updatePushToken(context, tokenId);
        }
    }

    /**
     * Strips surrounding quotes from session segments,
     * removing empty ones and quoted ones whose length is less than 3
     * @param segments Session segments
     */
    private static void sanitizeSegments(@NonNull final List<String> segments) {
        // Examples: "'vip'" becomes "vip". "'x\"" becomes "x", since either quote may close a
        // segment. "''" and a lone "'" are removed, because fewer than 3 characters leave nothing
        // once the quotes are stripped. "'a" is kept unchanged, since only one end is quoted. ""
        // is removed.
        final ListIterator<String> it = segments.listIterator();
        while (it.hasNext()) {
            final String segment = it.next();
            final int len = segment.length();
            if (len == 0) {
                log(Level.ERROR, TAG, "Trying to set empty session segment, ignoring...");
            } else {
                // Check if it must be stripped
                final int endIdx = (len - 1);
                final char firstChar = segment.charAt(0),
                        lastChar = segment.charAt(endIdx);
                if (QUOTE_CHARS.contains(firstChar) && QUOTE_CHARS.contains(lastChar)) {
                    if (len < 3) {
                        log(Level.ERROR, TAG, "Session segment \"" + segment +
                                "\" is empty after trimming quotes (' or \"), ignoring...");
                    } else {
                        it.set(segment.substring(1, endIdx));
                        // continue skips the removal below, so only empty segments and quoted ones
                        // shorter than 3 reach it.
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // Removing through the iterator keeps iteration valid while the list shrinks.
            it.remove();
        }
    }

    /**
     * Adds a new {@link EventsCallback} instance to dispatch callbacks to
     * @param callback {@link EventsCallback} instance
     */
    public static void addCallback(@NonNull final EventsCallback callback) {
        synchronized (callbacks) {
            // A callback equal to one already registered is not added twice.
            if (indexOfCallback(callback) == -1) {
                callbacks.add(callback);
            } else {
                log(Level.WARN, TAG, "Callback is already added, aborting...");
            }
        }
    }

    /**
     * Adds a custom logger, removing the default one
     * @param logger Custom {@link Logger logger}
     */
    public static void addLogger(@NonNull final Logger logger) {
        // Duplicates are detected with contains, that is, by equals.
        if (loggers.contains(logger)) {
            log(Level.WARN, TAG, "Logger already added, ignoring...");
            return;
        }
        // Only the first custom logger removes the default one. defaultLogger then becomes null,
        // so later calls just add. The confirmation is logged only that first time and goes to the
        // new logger only.
        if (loggers.add(logger)) {
            if (defaultLogger != null) {
                loggers.remove(defaultLogger);
                defaultLogger = null;
                log(Level.INFO, TAG, "Logger " + logger + " added");
            }
        }
    }

    /**
     * Gets current {@link Level}
     * @return {@link Level} currently used
     */
    @NonNull
    public static Level getLogLevel() {
        return logLevel;
    }

    /**
     * Marks the Socket as connected
     */
    public static void markSocketConnected() {
        // Does not mark the session as loaded; only handleSessionLoaded does that.
        socketConnected = true;
    }

    /**
     * Adds pending session events to the dispatch queue
     */
    private static void flushSessionEvents() {
        // Pending events are cleared whatever sendSessionEvents does, so they are handed over once
        // only. Session data, by contrast, is kept until it is reported sent.
        SocketClient.getInstance().sendSessionEvents(pendingSessionEvents);
        pendingSessionEvents.clear();
    }

    /**
     * Adds the pending session data to the dispatch queue.
     * Unlike {@link #flushSessionEvents()}, the pending data is cleared only when it has
     * actually been sent
     */
    private static void flushSessionData() {
        // The same sessionData object is kept and emptied, since the field is final and the
        // setters keep adding to it.
        if (SocketClient.getInstance().sendSessionData(sessionData)) {
            JsonUtils.clearProperties(sessionData);
        }
    }

    /**
     * Adds pending local messages to the dispatch queue
     */
    private static void flushLocalMessages() {
        SocketClient.getInstance().sendMessages(pendingMessages);
        pendingMessages.clear();
    }

    /**
     * Queues the new session event
     * @param event {@link SessionEvent SessionEvent}
     * @see #pushSessionEvents(List)
     */
    public static void pushSessionEvent(@NonNull final SessionEvent event) {
        pushSessionEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * Queues the new session events
     * @param events {@link SessionEvent SessionEvents}
     * @see #pushSessionEvent(SessionEvent)
     */
    public static void pushSessionEvents(@NonNull final List<SessionEvent> events) {
        if (!sessionLoaded) {
            // Queued in call order and sent in one batch by flushSessionEvents.
            pendingSessionEvents.addAll(events);
            final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
            log(Level.INFO, TAG, "Session is not loaded yet, appending session events" +
                    (debug ? ": " + events : "") + "...");
            return;
        }
        SocketClient.getInstance().sendSessionEvents(events);
    }

    /**
     * Removes the specified {@link EventsCallback} instance from the list if found
     * @param callback {@link EventsCallback} instance
     */
    public static void removeCallback(@NonNull final EventsCallback callback) {
        synchronized (callbacks) {
            final int idx = indexOfCallback(callback);
            if (idx > -1) {
                callbacks.remove(idx);
            } else {
                log(Level.WARN, TAG, "Callback not found, aborting...");
            }
        }
    }

    /**
     * Called when the user wants to reset the current session
     * @param context Android {@link Context}
     */
    public static void resetChatSession(@NonNull final Context context) {
        if (sessionLoaded) {
            log(Level.INFO, TAG, "Session is already loaded, requesting purge from app...");
            // A loaded session is purged through the socket. Otherwise resetSession runs with
            // removeOnly false, so a stored session still goes through the socket path.
            SocketClient.getInstance().sendPurgeRequest(new PurgeRequest());
        } else {
            resetSession(context, false);
        }
    }

    /**
     * Opens Helpdesk in the chatbox.
     * Called when the user is asking for it
     * @param context Android {@link Context}
     */
    public static void searchHelpdesk(@NonNull Context context) {
        final SessionStorage store = SessionStorage.getInstance(context.getApplicationContext());
        final SettingsEvent settings = store.getSettings();
        if (settings != null) {
            openHelpdeskFromSettings(settings);
            return;
        }
        // Cached until onSettingsLoaded. If the chatbox is still closed then,
        // openHelpdeskFromSettings keeps it pending for onChatboxOpened, which calls this method
        // again.
        pendingHelpdeskArticle = null;
        helpdeskPending = true;
        final String websiteId = store.getWebsiteId();
        log(Level.INFO, TAG, (websiteId != null ?
                "Website settings are not loaded yet" : "No website is configured") +
                ", caching Open Helpdesk...");
    }

    /**
     * Sets the new {@link Level log level}
     * @param logLevel {@link Level}
     */
    public static void setLogLevel(@NonNull final Level logLevel) {
        // The field is set before logging, so this message is filtered by the new level.
        Crisp.logLevel = logLevel;
        log(Level.INFO, TAG, "Log level set to " + logLevel);
    }

    /**
     * Sets a new {@code boolean} session data e.g. {@code {"key": true}}
     * @param key Data key, must match {@link #SESSION_KEY_PATTERN}
     * @param value Data value
     * @see #setSessionInt(String, int)
     * @see #setSessionString(String, String)
     */
    public static void setSessionBool(@NonNull final String key,
                                      final boolean value) {
        // Invalid keys are rejected before the session check, so they are never queued.
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!sessionLoaded) {
            final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
            log(Level.INFO, TAG, "Session is not loaded yet, appending session data" +
                    (debug ? " {\"" + key + "\": " + value + "}" : "") + "...");
            // JsonObject.addProperty replaces an existing member, so the last value per key wins.
            // setSessionInt("n", 1) then setSessionInt("n", 2) before load queues only {"n": 2}.
            sessionData.addProperty(key, value);
            return;
        }
        SocketClient.getInstance().sendSessionBool(key, value);
    }

    /**
     * Sets a new {@code int} session data e.g. {@code {"key": 123}}
     * @param key Data key, must match {@link #SESSION_KEY_PATTERN}
     * @param value Data value
     * @see #setSessionBool(String, boolean)
     * @see #setSessionString(String, String)
     */
    public static void setSessionInt(@NonNull final String key,
                                     final int value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!sessionLoaded) {
            final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
            log(Level.INFO, TAG, "Session is not loaded yet, appending session data" +
                    (debug ? " {\"" + key + "\": " + value + "}" : "") + "...");
            sessionData.addProperty(key, value);
            return;
        }
        SocketClient.getInstance().sendSessionInt(key, value);
    }

    /**
     * Sets a new {@code String} session data e.g. {@code {"key": "string value"}}
     * @param key Data key, must match {@link #SESSION_KEY_PATTERN}
     * @param value Data value
     * @see #setSessionBool(String, boolean)
     * @see #setSessionInt(String, int)
     */
    public static void setSessionString(@NonNull final String key,
                                        @NonNull final String value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!sessionLoaded) {
            final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
            log(Level.INFO, TAG, "Session is not loaded yet, appending session data" +
                    (debug ? " {\"" + key + "\": \"" + value + "\"}" : "") + "...");
            sessionData.addProperty(key, value);
            return;
        }
        SocketClient.getInstance().sendSessionString(key, value);
    }

    /**
     * Sets token for the session
     * @param context Android {@link Context}
     * @param tokenId Token ID
     */
    public static void setTokenID(@NonNull final Context context, @NonNull final String tokenId) {
        final SessionStorage store = SessionStorage.getInstance(context.getApplicationContext());
        // Same condition as enableNotifications: configure must have run and the socket must not
        // be connected yet.
        if (socketConnected || store.getWebsiteId() == null) {
            log(Level.WARN, TAG, "Crisp.setTokenID called before Crisp.configure or " +
                    "while socket is already connected, ignoring...");
            return;
        }
        store.setTokenId(tokenId);
    }

    /**
     * Sets the user avatar, replacing existing value
     * @param url URL {@link String}
     * @return {@code true} when avatar URL is valid
     */
    public static boolean setUserAvatar(@NonNull final String url) {
        // An invalid URL returns false with no log. A true result means the URL parsed, not that
        // it was delivered: it is also returned when the value is cached or when sending fails.
        final URL uri = StringUtils.toUrl(url);
        if (uri == null) {
            return false;
        }
        final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
        Level level;
        String msg;
        if (!sessionLoaded) {
            pendingAvatar = url;
            level = Level.INFO;
            msg = "Session is not loaded yet, caching user avatar" + (debug ? " " + url : "") + "...";
        } else {
            // On failure pendingAvatar is left as it was. Only a value cached before load is
            // retried on the next load.
            if (SocketClient.getInstance().sendUserAvatar(uri)) {
                pendingAvatar = null;
                return true;
            }
            level = Level.WARN;
            msg = "Failed to set user avatar" + (debug ? " " + url : "") +
                    ". We'll retry automatically on next session loading or try again later";
        }
        log(level, TAG, msg);
        return true;
    }

    /**
     * Sets the user company
     * @param company {@link Company Company}
     */
    public static void setUserCompany(@NonNull final Company company) {
        final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
        if (!sessionLoaded) {
            // The last cached company wins, and it is sent once the session loads.
            pendingCompany = company;
            log(Level.INFO, TAG, "Session is not loaded yet, caching user company" +
                    (debug ? " " + company : "") + "...");
            return;
        }
        if (SocketClient.getInstance().sendUserCompany(company)) {
            pendingCompany = null;
            return;
        }
        log(Level.WARN, TAG, "Failed to set user company" + (debug ? " " + company : "") +
                ". We'll retry automatically on next session loading or try again later");
    }

    /**
     * Sets the user email, replacing existing value
     * @param email user email
     * @return {@code true} when email address matches {@link Patterns#EMAIL_ADDRESS}
     */
    public static boolean setUserEmail(@NonNull final String email) {
        final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
        // As with the avatar, true means the address matched the pattern, not that it was sent.
        if (!StringUtils.isEmailAddress(email)) {
            log(Level.WARN, TAG, "User email " + (debug ? email + " " : "") +
                    "does not match platform pattern " + Patterns.EMAIL_ADDRESS + ", aborting...");
            return false;
        }
        Level level;
        String msg;
        if (!sessionLoaded) {
            pendingEmail = email;
            level = Level.INFO;
            msg = "Session is not loaded yet, caching user email" + (debug ? " " + email : "") + "...";
        } else {
            if (SocketClient.getInstance().sendUserEmail(email)) {
                pendingEmail = null;
                return true;
            }
            level = Level.WARN;
            msg = "Failed to set user email" + (debug ? " " + email : "") +
                    ". We'll retry automatically on next session loading or try again later";
        }
        log(level, TAG, msg);
        return true;
    }

    /**
     * Sets the user nickname, replacing existing value
     * @param nickname Nickname
     */
    public static void setUserNickname(@NonNull final String nickname) {
        final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
        if (!sessionLoaded) {
            pendingNickname = nickname;
            log(Level.INFO, TAG, "Session is not loaded yet, caching user nickname" +
                    (debug ? " " + nickname : "") + "...");
            return;
        }
        if (SocketClient.getInstance().sendUserNickname(nickname)) {
            pendingNickname = null;
            return;
        }
        log(Level.WARN, TAG, "Failed to set user nickname" + (debug ? " " + nickname : "") +
                ". We'll retry automatically on next session loading or try again later");
    }

    /**
     * Sets the user phone number, replacing existing value
     * @param phone Phone number
     * @return {@code true} when phone number matches {@link Patterns#PHONE}
     */
    public static boolean setUserPhone(@NonNull final String phone) {
        final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
        // true reflects only the pattern check; caching and failed sends also return true.
        if (!StringUtils.isPhoneNumber(phone)) {
            log(Level.WARN, TAG, "User phone " + (debug ? phone + " " : "") +
                    "does not match platform pattern " + Patterns.PHONE + ", aborting...");
            return false;
        }
        Level level;
        String msg;
        if (!sessionLoaded) {
            pendingPhone = phone;
            level = Level.INFO;
            msg = "Session is not loaded yet, caching user phone" + (debug ? " " + phone : "") + "...";
        } else {
            if (SocketClient.getInstance().sendUserPhone(phone)) {
                pendingPhone = null;
                return true;
            }
            level = Level.WARN;
            msg = "Failed to set user phone" + (debug ? " " + phone : "") +
                    ". We'll retry automatically on next session loading or try again later";
        }
        log(level, TAG, msg);
        return true;
    }

    /**
     * Shows a local message to the user
     * @param content {@link Content Contents}
     */
    public static void showMessage(@NonNull final Content content) {
        final boolean debug = Crisp.getLogLevel().isAtLeast(Level.DEBUG);
        if (!sessionLoaded) {
            // Local messages are kept in call order and flushed after all other pending data in
            // handleSessionLoaded.
            pendingMessages.add(content);
            log(Level.INFO, TAG, "Session is not loaded yet, caching local message" +
                    (debug ? " " + content : "") + "...");
            return;
        }
        SocketClient.getInstance().sendMessages(Collections.singletonList(content));
    }
}
