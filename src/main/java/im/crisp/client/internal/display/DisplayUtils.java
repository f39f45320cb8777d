/*
 * Static helpers that read screen density and layout direction from the context's resources.
 */
package im.crisp.client.internal.display;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public final class DisplayUtils {

    /**
     * Converts density-independent pixels into pixels, rounded to the nearest pixel.
     *
     * @param context the context whose display density is used.
     * @param dp      the size in dp.
     * @return the size in pixels.
     */
    public static int dpToPx(@NonNull Context context, int dp) {
        // Scales by the density factor, then rounds. At density 2.625, 16 dp gives 42.0, so 42 px;
        // 10 dp gives 26.25, so 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Checks whether the context lays out right-to-left.
     *
     * @param context the context.
     * @return {@code true} for a right-to-left layout direction.
     */
    public static boolean isRtl(@NonNull Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL;
    }
}
