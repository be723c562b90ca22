package com.zendelix.showcase.framework.animation;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Utility for animating the padding of a view. Each component can be animated independently of the others.
 */
public class PaddingAnimator {

    /**
     * Animate the padding in all four start top end bottom components to the given values.
     * If one of the values is -1, that component is left unchanged.
     *
     * @param view View to apply animation to
     * @param paddingStart Value to animate start padding to
     * @param paddingTop Value to animate top padding to
     * @param paddingEnd Value to animate end padding to
     * @param paddingBottom Value to animate bottom padding to
     */
    public static void animatePadding(final View view,
                                      final int paddingStart, final int paddingTop, final int paddingEnd, final int paddingBottom) {

        // Animators are built for all four components even when a target is -1; the update
        // listener decides which ones are applied.
        PropertyValuesHolder propStart = PropertyValuesHolder.ofInt("start", view.getPaddingStart(), paddingStart);
        PropertyValuesHolder propTop = PropertyValuesHolder.ofInt("top", view.getPaddingTop(), paddingTop);
        PropertyValuesHolder propEnd = PropertyValuesHolder.ofInt("end", view.getPaddingEnd(), paddingEnd);
        PropertyValuesHolder propBottom = PropertyValuesHolder.ofInt("bottom", view.getPaddingBottom(), paddingBottom);

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(propStart, propTop, propEnd, propBottom);
        // The -1 targets are checked on every frame, so those components keep whatever padding the
        // view has at that moment.
        animator.addUpdateListener(animation -> applyAnimatedPadding(paddingStart, view, paddingTop, paddingEnd, paddingBottom, animation));
        animator.setDuration(250).start();
    }

    private static void applyAnimatedPadding(int paddingStart, View view, int paddingTop, int paddingEnd, int paddingBottom, ValueAnimator animation) {
        // Update padding
        view.setPaddingRelative(
                paddingStart == -1 ? view.getPaddingStart() : (int) animation.getAnimatedValue("start"),
                paddingTop == -1 ? view.getPaddingTop() : (int) animation.getAnimatedValue("top"),
                paddingEnd == -1 ? view.getPaddingEnd() : (int) animation.getAnimatedValue("end"),
                paddingBottom == -1 ? view.getPaddingBottom() : (int) animation.getAnimatedValue("bottom"));
    }
}
