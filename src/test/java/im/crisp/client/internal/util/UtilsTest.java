/*
 * Robolectric tests for the SDK's utility classes: JSON helpers, the spacing decoration, the user
 * agent and locale helpers, id creation, dates and time zones, text direction, string formatting
 * and checks, and the operator name fallback. Tests that change process-wide defaults such as the
 * time zone or locale restore them in finally blocks, so later tests see the usual values.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.decoration.SpacingItemDecoration;
import im.crisp.client.internal.id.Identifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void jsonUtilsCopyCheckAndClear() {
        final JsonObject source = JsonParser.parseString("{a: 1, b: 2}").getAsJsonObject();
        final JsonObject destination = JsonParser.parseString("{a: 0, c: 3}").getAsJsonObject();
        // Source values win on shared keys and the destination keeps its own keys, so {a:0, c:3}
        // plus {a:1, b:2} gives a 1, b 2 and c 3. The source keeps its two keys.
        JsonUtils.copyProperties(source, destination);
        assertEquals(JsonParser.parseString("{a: 1, c: 3, b: 2}"), destination);
        assertEquals(2, source.size());

        final JsonObject withNull = new JsonObject();
        withNull.add("a", JsonNull.INSTANCE);
        // A key holding JSON null still counts, so isEmpty checks whether keys are present, not
        // what their values are.
        assertFalse(JsonUtils.isEmpty(withNull));
        JsonUtils.clearProperties(destination);
        assertTrue(JsonUtils.isEmpty(destination));
    }

    @Test
    public void spacingDecorationSpacesOnlyTheEnds() {
        final RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // Three rows with no content, so only their positions matter to the decoration.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Layout creates the three children that getItemOffsets is asked about below.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);
        // 10 dp converted to pixels with rounding, the same amount the decoration is built with.
        final int spacing = Math.round(10 * app.getResources().getDisplayMetrics().density);
        // Rect order is left, top, right, bottom. Vertically the first row gets top spacing and
        // the last row bottom spacing; horizontally the first gets left spacing and the last right
        // spacing. The middle row gets none.
        final int[][] expected = {{0, spacing, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, spacing}};
        final int[][] expectedHorizontal = {{spacing, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, spacing, 0}};
        for (int i = 0; i < 3; i++) {
            // Each call starts from an empty Rect, so the result holds exactly what the decoration
            // sets.
            final Rect vertical = new Rect(), horizontal = new Rect();
            new SpacingItemDecoration(app, RecyclerView.VERTICAL, 10)
                    .getItemOffsets(vertical, list.getChildAt(i), list, new RecyclerView.State());
            new SpacingItemDecoration(app, RecyclerView.HORIZONTAL, 10)
                    .getItemOffsets(horizontal, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals(new Rect(expected[i][0], expected[i][1], expected[i][2], expected[i][3]),
                    vertical);
            assertEquals(new Rect(expectedHorizontal[i][0], expectedHorizontal[i][1],
                    expectedHorizontal[i][2], expectedHorizontal[i][3]), horizontal);
        }
    }

    @Test
    public void userAgentShowsAppVersionCode() {
        final PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // A 2 in the high 32 bits and a 5 in the low 32 bits show as 2.5 in the user agent.
        info.setLongVersionCode((2L << 32) | 5);
        Crisp.setAppContext(app);
        assertTrue(SdkUtils.getUserAgent(),
                SdkUtils.getUserAgent().startsWith(SdkUtils.getAppName(app) + "/2.5 (Version "));
        // With the high bits zero, only the low part shows, as 7.
        info.setLongVersionCode(7);
        assertTrue(SdkUtils.getUserAgent().startsWith(SdkUtils.getAppName(app) + "/7 (Version "));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void localeTagsWithAndWithoutCountry() {
        Crisp.setAppContext(app);
        assertEquals(Arrays.asList("fr-CA"), SdkUtils.getLocaleTagsWithCountry());
        // With true, the country is dropped, leaving fr.
        assertEquals(Arrays.asList("fr"), SdkUtils.getLocaleTags(true));
    }

    @Test
    public void idsAndReservedMessages() {
        assertTrue(SdkUtils.isReservedMessage(new ChatMessage(-10007, new Content("x"))));
        assertFalse(SdkUtils.isReservedMessage(new ChatMessage(-10008, new Content("x"))));

        // For a date 1000 ms after the epoch, the id must fall between 100000 and 100063.
        final long id = SdkUtils.createTimestampId(new Date(1000));
        assertTrue(id >= 100_000 && id <= 100_063);
        // An id splits on "/" into a first part named for the type and a third part that counts up
        // by one per call.
        final String[] first = SdkUtils.createUniqueId(Identifier.IdPrefixType.MESSAGE).split("/");
        final String[] second = SdkUtils.createUniqueId(Identifier.IdPrefixType.MESSAGE).split("/");
        assertEquals("message", first[0]);
        assertEquals(Integer.parseInt(first[2]) + 1, Integer.parseInt(second[2]));
    }

    @Test
    public void currentDateShowsTheDay() {
        final int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The date splits on "-" into five parts, and the third part is today's day of month.
        final String[] parts = SdkUtils.formatCurrentDate().split("-");
        assertEquals(5, parts.length);
        assertEquals(day, Integer.parseInt(parts[2]));
    }

    @Test
    public void timeZoneOffsetKeepsSignAndHalfHours() {
        final TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // Half-hour offsets keep their sign: +05:30 is 330 minutes and -03:30 is -210, not
            // -180 or -240.
            assertEquals(330, SdkUtils.getTimeZoneOffsetMinutes());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals(-210, SdkUtils.getTimeZoneOffsetMinutes());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rightToLeftFollowsLocale() {
        final Locale locale = Locale.getDefault();
        try {
            // Arabic reads right to left and English does not.
            Locale.setDefault(new Locale("ar"));
            assertTrue(SdkUtils.isRtl());
            Locale.setDefault(Locale.ENGLISH);
            assertFalse(SdkUtils.isRtl());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void stringUtilsFormatsAndChecks() {
        // Durations format as minutes and two-digit seconds. Minutes do not roll over into hours,
        // so 3725 s is 62:05.
        assertEquals("2:05", StringUtils.formatDuration(125));
        assertEquals("62:05", StringUtils.formatDuration(3725));
        // Runs of spaces and tabs collapse to one space, three line breaks collapse to two, and
        // both ends are trimmed.
        assertEquals("a b c\n\nd\ne", StringUtils.normalizeLineBreaks("  a  b\t\tc\n\n\nd\ne\n "));

        assertTrue(StringUtils.isEmailAddress("jane@example.com"));
        assertFalse(StringUtils.isEmailAddress("jane@"));
        // null is rejected with false instead of throwing.
        assertFalse(StringUtils.isEmailAddress(null));
        assertTrue(StringUtils.isPhoneNumber("+33 6 12 34 56 78"));
        assertFalse(StringUtils.isPhoneNumber("call me"));
        // Text that is not a URL gives null; a valid URL comes back parsed, so its host can be
        // read.
        assertNull(StringUtils.toUrl("not a url"));
        assertEquals("example.com", StringUtils.toUrl("https://example.com/a").getHost());

        // null passes through as null; other text gets one underline span across its whole length.
        assertNull(StringUtils.underlineText(null));
        assertEquals(1, StringUtils.underlineText("text")
                .getSpans(0, 4, UnderlineSpan.class).length);
    }

    @Test
    public void operatorFirstNameFallsBackToDefault() {
        final String fallback = app.getString(im.crisp.client.R.string.crisp_sdk_operator_firstname_default);
        // The first word of a full name is used. null or blank text falls back to the default
        // resource, which reads "Operator".
        assertEquals("Jane", StringUtils.getOperatorFirstName(app, "Jane Doe"));
        assertEquals(fallback, StringUtils.getOperatorFirstName(app, null));
        assertEquals(fallback, StringUtils.getOperatorFirstName(app, "   "));
        assertEquals("Operator", fallback);
    }
}
