package im.crisp.client.internal.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    private static final String SPACES_REGEX = " +";
    private static final String TABS_REGEX = "\\t+";
    private static final Pattern NEWLINES_PATTERN = Pattern.compile("\\n+");

    /**
     * Minutes are not wrapped into hours. For example, 125 gives "2:05" and 3725 gives "62:05".
     */
    public static String formatDuration(long durationSec) {
        long seconds = durationSec % 60;
        StringBuilder sb = new StringBuilder(4);
        sb.append(durationSec / 60);
        sb.append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }

    /**
     * Validate phone number.
     *
     * @param phoneNumber the phone number to check.
     * @return {@code true} if the phone number is valid, {@code false} otherwise.
     * @see Patterns#PHONE
     */
    public static boolean isPhoneNumber(@Nullable String phoneNumber) {
        // Null input returns false.
        return phoneNumber != null && Patterns.PHONE.matcher(phoneNumber).matches();
    }

    @Nullable
    public static URL toUrl(@NonNull String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Crisp.logError("Crisp", e);
            return null;
        }
    }

    /**
     * Collapses spaces and tabs, and reduces line break runs to a single or a double line break.
     *
     * @param text the text where to apply the process.
     * @return the processed text.
     */
    @NonNull
    public static String normalizeLineBreaks(@NonNull String text) {
        // Trimming first removes outer newlines too. Only ASCII spaces and tabs are collapsed.
        String input = text.trim()
                .replaceAll(SPACES_REGEX, " ") // Multiple spaces to single space
                .replaceAll(TABS_REGEX, " ");  // Tabs to a space

        StringBuilder result = new StringBuilder();
        Matcher matcher = NEWLINES_PATTERN.matcher(input);
        int lastEnd = 0;

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int length = end - start;

            result.append(input, lastEnd, start);
            // Only '\n' counts as a line break. A run of two or more becomes exactly two, so
            // "a\n\n\nb" becomes "a\n\nb".
            if (length >= 2) {
                result.append("\n\n");
            } else {
                result.append('\n');
            }
            lastEnd = end;
        }

        // Appends the text after the last break, or the whole input when there was no break.
        result.append(input.substring(lastEnd));

        return result.toString();
    }

    /**
     * Applies an underline emphasis on the whole text.
     *
     * @param text the text.
     * @return the styled text.
     */
    @Nullable
    public static SpannableString underlineText(@Nullable String text) {
        if (text == null) {
            return null;
        }

        SpannableString content = new SpannableString(text);
        // The span covers the whole text, including when it is empty.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    @NonNull
    public static String getOperatorFirstName(@NonNull Context context, @Nullable String operatorName) {
        String firstName = context.getString(R.string.crisp_sdk_operator_firstname_default);

        if (operatorName != null) {
            // A name made only of spaces splits into no parts and keeps the default. An empty name
            // yields an empty first name.
            String[] parts = operatorName.split(" ");
            if (parts.length != 0) {
                firstName = parts[0];
            }
        }

        return firstName;
    }

    /**
     * Checks whether a string is a valid email address.
     *
     * @param email the email address to check.
     * @return {@code true} if {@code email} is a valid email address, {@code false} otherwise.
     * @see Patterns#EMAIL_ADDRESS
     */
    public static boolean isEmailAddress(@Nullable String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
