/*
 * Adds spacing only at the two ends of a RecyclerView list. The first item gets leading space, the
 * last item gets trailing space, and items in between get none. The dp value is converted to
 * pixels once in the constructor. getItemOffsets then sets top and bottom for vertical lists, or
 * left and right for horizontal ones, swapping sides in right-to-left layouts.
 */
package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.display.DisplayUtils;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int edgeSpacing;

    public SpacingItemDecoration(@NonNull Context context, int orientation, int edgeSpacing) {
        this.orientation = orientation;
        // Converted once here so every getItemOffsets call works in pixels.
        this.edgeSpacing = DisplayUtils.dpToPx(context, edgeSpacing);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        boolean isFirst = (position == 0);
        // When the list has a single item, both flags are true, so it gets spacing on both ends.
        boolean isLast = (position == itemCount - 1);
        boolean isRTL = DisplayUtils.isRtl(view.getContext());

        if (this.orientation == RecyclerView.VERTICAL) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = isFirst ? this.edgeSpacing : 0;
            outRect.bottom = isLast ? this.edgeSpacing : 0;
        } else {
            outRect.top = 0;
            outRect.bottom = 0;
            // In right-to-left layouts the first item sits at the right edge, so its leading space
            // goes on the right.
            if (isRTL) {
                outRect.right = isFirst ? this.edgeSpacing : 0;
                outRect.left = isLast ? this.edgeSpacing : 0;
            } else {
                outRect.left = isFirst ? this.edgeSpacing : 0;
                outRect.right = isLast ? this.edgeSpacing : 0;
            }
        }
    }
}
