/*
 * Writes SDK logs to the Android log. Leveled messages go through Log.println at a priority
 * derived from the level, and errors with a throwable always go to Log.e under Crisp.TAG.
 */
package im.crisp.client.internal.util;

import android.util.Log;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

/**
 * The default {@link Logger}, writing to the Android log
 */
public final class ConsoleLogger implements Logger {

    @Override
    public void log(@NonNull Level level, @NonNull String tag, @NonNull String msg) {
        // The ordinal maps DEBUG, INFO, WARN and ERROR onto Log's consecutive priorities.
        Log.println(Log.DEBUG + level.ordinal(), tag, msg);
    }

    @Override
    public void log(@NonNull String msg, @NonNull Throwable throwable) {
        Log.e(Crisp.TAG, msg, throwable);
    }
}
