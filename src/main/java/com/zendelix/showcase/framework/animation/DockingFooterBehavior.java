package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.zendelix.showcase.ResourceIds;

/**
 * Behavior for a docking footer view. While the anchor view inside the NestedScrollView is above the footer's
 * resting position, the footer is moved up to the anchor. Otherwise the footer stays at its resting position.
 */
public class DockingFooterBehavior
        extends CoordinatorLayout.Behavior<View>
        implements NestedScrollView.OnScrollChangeListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * -1 means no resting position has been measured yet; it is set once the NestedScrollView
     * dependency is seen.
     */
    private int footerScreenTop = -1;
    private int anchorId;

    private View footerView;
    private View anchorView;
    private int[] locationBuffer;

    public DockingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray attrsArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.dockingFooterBehavior);
            // Index 0 is the only attribute read from the styleable; 0 means no anchor was
            // configured.
            anchorId = attrsArray.getResourceId(0, 0);
            attrsArray.recycle();
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (anchorId != 0) {
            if (dependency instanceof NestedScrollView) {
                locationBuffer = new int[2];
                int[] fabLocation = new int[2];
                child.getLocationOnScreen(fabLocation);
                // Subtracting the current translation gives the untranslated top, so re-measuring
                // while the footer is moved still yields the resting position. Example: screen y
                // 900 with translation -200 gives 1100.
                footerScreenTop = Math.round(fabLocation[1] - child.getTranslationY());
                footerView = child;

                NestedScrollView scrollView = (NestedScrollView) dependency;
                anchorView = scrollView.findViewById(anchorId);
                scrollView.setOnScrollChangeListener(this);
            }
            else if (dependency instanceof AppBarLayout) {
                final AppBarLayout appBarLayout = (AppBarLayout) dependency;
                appBarLayout.addOnOffsetChangedListener(this);
            }
        }
        else {
            // Without an anchor id there is nothing to dock to, so the footer is hidden instead.
            child.setVisibility(View.GONE);
        }

        return super.layoutDependsOn(parent, child, dependency);
    }

    /**
     * Runs on both scroll and app bar offset changes, since either can move the anchor on screen.
     */
    private void updateFooterTranslation() {
        if (anchorView != null) {
            anchorView.getLocationOnScreen(locationBuffer);

            // Move the footer up to the anchor once the anchor is at or above the footer's resting position.
            if (locationBuffer[1] <= footerScreenTop) {
                // Negative or zero offset: an anchor at y 700 with a resting top of 1100 moves the
                // footer up by 400.
                footerView.setTranslationY(locationBuffer[1] - footerScreenTop);
            }
            // else: keep the footer at its resting position.
            else {
                footerView.setTranslationY(0);
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        updateFooterTranslation();
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateFooterTranslation();
    }

}
