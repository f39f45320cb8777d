/*
 * Positions a bottom sheet root view against system bar and keyboard insets, and moves it while
 * the keyboard animates. onApplyWindowInsets sets the root's margins and the sheet's padding from
 * the current SheetState. onPrepare and onEnd bracket an IME animation with isAnimating.
 * onProgress moves the state to EXPANDING or HIDING and translates the root frame by frame. The
 * root view, header placeholder and last insets are cached by onApplyWindowInsets, so onProgress
 * and onEnd rely on it having run first.
 */
package im.crisp.client.internal.util;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.crisp.client.R;
import im.crisp.client.internal.display.DisplayUtils;

import java.util.List;

/**
 * Handles window and keyboard insets for the bottom sheet.
 */
public final class BottomSheetInsetsHandler extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {
    /**
     * Static and computed once from the first window's context: 10 dp in pixels, shared by all
     * instances.
     */
    private static int baseOffsetPx;
    /**
     * The type constants are distinct bit flags, so adding them equals OR-ing them into one mask.
     */
    private static final int insetTypesMask = WindowInsetsCompat.Type.statusBars()
            + WindowInsetsCompat.Type.navigationBars();

    @NonNull
    private SheetState state = SheetState.HIDDEN;
    private int keyboardBottomInset;
    private int expandedOffset;

    private boolean isAnimating;
    private WindowInsetsCompat lastInsets;

    private View rootView;
    private View headerPlaceholder;

    public BottomSheetInsetsHandler(@NonNull Window window) {
        // Continue-on-subtree dispatch lets child views also receive these animation callbacks.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);

        // With decor fitting off, the app receives raw insets and must place content around the
        // system bars itself, which the margins and padding below do.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        if (baseOffsetPx == 0) {
            baseOffsetPx = DisplayUtils.dpToPx(window.getContext(), 10);
        }
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View root, @NonNull WindowInsetsCompat insets) {
        rootView = root;

        View bottomsheet = root.findViewById(R.id.crisp_sdk_bottomsheet);
        headerPlaceholder = root.findViewById(R.id.crisp_sdk_fragment_header_placeholder);
        int headerPlaceholderHeight = headerPlaceholder.getMeasuredHeight();

        lastInsets = insets;

        final int systemBarsType = WindowInsetsCompat.Type.systemBars();
        final int imeType = WindowInsetsCompat.Type.ime();

        Insets systemBarsInsets = insets.getInsets(systemBarsType);
        Insets imeInsets = insets.getInsets(imeType);

        boolean keyboardVisible = insets.isVisible(imeType);
        // While an IME animation runs, state belongs to onProgress, so it is not overwritten here.
        if (!isAnimating) {
            state = keyboardVisible ? SheetState.EXPANDED : SheetState.HIDDEN;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();

        switch (state) {
            case HIDDEN:
                // Keep modal on top until end of hiding animation
                layoutParams.topMargin = systemBarsInsets.top + baseOffsetPx;
                layoutParams.bottomMargin = 0;

                if (!isAnimating) {
                    bottomsheet.setPadding(0, 0, 0, systemBarsInsets.bottom);
                } else {
                    keyboardBottomInset = imeInsets.bottom;

                    // Anticipate insets dispatch at animation start for hide scenario. Translate
                    // from base offset to end and let header placeholder manage which part is
                    // consumed
                    bottomsheet.setPadding(0, 0, 0, keyboardBottomInset - (baseOffsetPx + headerPlaceholderHeight));
                }
                break;

            case EXPANDED:
                if (isAnimating) {
                    // Translate up to compensate IME change
                    layoutParams.topMargin =
                            baseOffsetPx + systemBarsInsets.top - keyboardBottomInset;
                    // Remembered so the HIDING branch of onProgress translates relative to this
                    // offset.
                    expandedOffset = keyboardBottomInset;
                    // Override IME padding to show keyboard ASAP
                    bottomsheet.setPadding(0, 0, 0, systemBarsInsets.bottom);
                } else {
                    // Place modal at the top bottom once animation is finished
                    layoutParams.topMargin =
                            -headerPlaceholderHeight + systemBarsInsets.top;
                    layoutParams.bottomMargin = imeInsets.bottom;
                    // Reset padding at animation end to avoid any jump
                    bottomsheet.setPadding(0, 0, 0, 0);
                }
                break;
        }

        root.setLayoutParams(layoutParams);

        // Consume horizontal insets
        root.setPadding(systemBarsInsets.left, 0, systemBarsInsets.right, 0);

        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        // Only IME animations end an animating phase; other inset animations are ignored.
        if (isAnimating && (animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
            isAnimating = false;

            if (rootView != null && lastInsets != null) {
                // Re-dispatching the cached insets with isAnimating now false runs the settled
                // branches, and only then is the translation cleared, so the layout and
                // translation change together.
                ViewCompat.dispatchApplyWindowInsets(rootView, lastInsets);
                rootView.setTranslationY(0f);
            }
        }
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
            // Setting this before the insets dispatch that follows makes onApplyWindowInsets take
            // its animating branches.
            isAnimating = true;
        }
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        final int imeType = WindowInsetsCompat.Type.ime();

        Insets systemBarInsets = insets.getInsets(insetTypesMask);
        // Bottom inset added beyond the system bars by the IME, clamped so no side goes below
        // zero.
        Insets animationInsets =
                Insets.max(
                        Insets.subtract(
                                insets.getInsets(imeType + insetTypesMask),
                                systemBarInsets),
                        Insets.NONE);
        boolean keyboardVisible = insets.isVisible(imeType);

        // Interpolated progress of the first running animation, from 0 to 1.
        float fraction = runningAnimations.get(0).getInterpolatedFraction();

        switch (state) {
            case EXPANDING: {
                int headerPlaceholderHeight = headerPlaceholder.getMeasuredHeight();
                // Progressively hide part of header placeholder
                rootView.setTranslationY(-(baseOffsetPx + headerPlaceholderHeight) * fraction);
                break;
            }

            case HIDING: {
                // Adapt translation to animation progression
                int diff = animationInsets.bottom - animationInsets.top;
                // Example: expandedOffset 800 with animation insets bottom 400, top 0 gives a
                // translation of 400.
                rootView.setTranslationY(expandedOffset - diff);
                break;
            }

            case HIDDEN:
            case EXPANDED:
                // Indicate animation state change
                state = keyboardVisible ? SheetState.HIDING : SheetState.EXPANDING;
                break;
        }
        return insets;
    }

    /**
     * HIDDEN and EXPANDED are set by onApplyWindowInsets when not animating; EXPANDING and HIDING
     * are set only by onProgress.
     */
    public enum SheetState {
        HIDDEN, EXPANDING, EXPANDED, HIDING;
    }
}
