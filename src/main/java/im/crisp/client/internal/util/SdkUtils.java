/*
 * Static helpers for the app name, the upload provider authority, the time zone offset, the
 * User-Agent, locale tags, date formatting, and message ids. The methods that read
 * Crisp.getAppContext() fall back to "<unknown>" or an empty list when it is null. Unique ids
 * combine a random part with a static counter shared by every call.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.id.Identifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class SdkUtils {
    /**
     * Appended to the host package name, so each app gets its own provider authority.
     */
    private static final String uploadFileProviderSuffix = ".im.crisp.client.uploadfileprovider";

    /**
     * Reserved message ids.
     */
    public static final long reservedId1 = -10001;
    public static final long reservedId2 = -10002;
    public static final long reservedId3 = -10003;
    public static final long reservedId4 = -10004;
    public static final long reservedId5 = -10005;
    public static final long reservedId6 = -10006;
    public static final long reservedId7 = -10007;

    private static final int MAX_RANDOM_BOUND = 100000;

    /**
     * Minute precision with dash-separated fields, in the default locale and time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

    /**
     * Earliest and latest representable Date values.
     */
    public static final Date MIN_DATE = new Date(Long.MIN_VALUE);
    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    /**
     * Compared against a message's id by isReservedMessage.
     */
    private static final List<Long> reservedIds =
            Arrays.asList(reservedId1,
                    reservedId2,
                    reservedId3,
                    reservedId4,
                    reservedId5,
                    reservedId6,
                    reservedId7);

    /**
     * Incremented by each createUniqueId call, so ids differ in their last part even when the
     * random part repeats.
     */
    private static int sequence = 0;

    @NonNull
    public static String getAppName(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();

        return appInfo.loadLabel(packageManager).toString();
    }

    @NonNull
    public static String getUploadFileProviderAuthority(@NonNull Context context) {
        return context.getPackageName() + uploadFileProviderSuffix;
    }

    public static int getTimeZoneOffsetMinutes() {
        Date date = new Date();
        int offsetMillis = TimeZone.getDefault().getOffset(date.getTime());
        // Integer division truncates. Example: an offset of +5:30 is 19800000 ms, giving 330.
        return offsetMillis / 1000 / 60;
    }

    /**
     * Builds the {@code User-Agent}.
     *
     * @return the User-Agent.
     */
    @NonNull
    public static String getUserAgent() {
        Context context = Crisp.getAppContext();
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                String appName = SdkUtils.getAppName(context);
                long versionCode = PackageInfoCompat.getLongVersionCode(pInfo);
                // The long version code keeps the major part in its high 32 bits. Example: a major
                // of 2 and a minor of 5 give "2.5", and a zero major is dropped to give "5".
                int versionCodeMajor = (int) (versionCode >> 32);
                // The low 32 bits, read as a signed int.
                String versionMinor = Integer.toString((int) versionCode);
                String systemVersion = Build.VERSION.RELEASE;
                String systemBuild = Build.VERSION.INCREMENTAL;

                // Result shape: name/[major.]minor (Version release (Build incremental)).
                return appName + '/'
                        + (versionCodeMajor != 0 ? versionCodeMajor + "." : "") + versionMinor
                        + " (Version " + systemVersion + " (Build " + systemBuild + "))";
            } catch (PackageManager.NameNotFoundException e) {
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Unable to retrieve app versionCode, set userAgent to "
                        + "<unknown>");
                return "<unknown>";
            }
        }
        return "<unknown>";
    }

    public static boolean isRtl() {
        // Reads the default locale, not any context configuration.
        return View.LAYOUT_DIRECTION_RTL ==
                TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
    }

    @NonNull
    public static String formatCurrentDate() {
        return dateFormat.format(new Date());
    }

    @NonNull
    public static List<String> getLocaleTagsWithCountry() {
        return SdkUtils.getLocaleTags(false);
    }

    /**
     * Get an unsorted list of device locale tags.
     *
     * @param withoutCountry {@code true} if you don't want to append the country<br>
     *                       {@code false} if you want to append the country.
     * @return the device locale tags.
     */
    @NonNull
    public static List<String> getLocaleTags(boolean withoutCountry) {
        Context context = Crisp.getAppContext();
        if (context == null) {
            return Collections.emptyList();
        }

        Configuration configuration = context.getResources().getConfiguration();
        LocaleList localeList = configuration.getLocales();

        int numLocales = localeList.size();
        List<String> localeTags = new ArrayList<>(numLocales);

        for (int i = 0; i < numLocales; i++) {
            Locale locale = localeList.get(i);
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (!language.isEmpty()) {
                // Example: fr-FR gives "fr-FR", or "fr" when withoutCountry is true. Locales with
                // an empty language are skipped. In the country-less form, en-US and en-GB both
                // yield "en", so duplicates can appear.
                String localeTag = language + (withoutCountry || country.isEmpty() ? "" : '-' + country);
                localeTags.add(localeTag);
            }
        }
        return localeTags;
    }

    public static boolean isReservedMessage(@NonNull ChatMessage msg) {
        return reservedIds.contains(msg.getId());
    }

    public static long createTimestampId(@NonNull Date date) {
        long time = date.getTime();
        Random random = new Random();
        int randomValue = random.nextInt(64);
        // Milliseconds times 100 plus 0 to 63. Example: time 1000 gives 100000 to 100063, so
        // different milliseconds never overlap, but ids in the same millisecond can collide.
        return time * 100L + randomValue;
    }

    /**
     * Create uncrypted unique id.
     *
     * @param prefixType the message prefix.
     * @return the id.
     */
    @NonNull
    public static String createUniqueId(@NonNull Identifier.IdPrefixType prefixType) {
        Random random = new Random();
        // Random part ranging from 0 to 99999.
        int randomValue = random.nextInt(MAX_RANDOM_BOUND);
        int value = ++sequence;
        // Example: random value 4821 on the third call gives prefix value followed by "/4821/3".
        return prefixType.getValue() + "/" + randomValue + "/" + value;
    }
}
