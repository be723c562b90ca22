/*
 * Overrides three touch hooks of the Material BottomSheetBehavior so that each returns false
 * instead of calling the base class, and CoordinatorLayout then hands the sheet neither raw
 * touches nor nested scrolls.
 */
package com.zendelix.showcase.framework.dialog;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A bottom sheet the user cannot drag: touches and nested scrolls do not move it, only code does.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return false;
    }

    /**
     * Declining the nested scroll means a list scrolled inside the sheet never drags the sheet
     * along with it.
     */
    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return false;
    }
}
