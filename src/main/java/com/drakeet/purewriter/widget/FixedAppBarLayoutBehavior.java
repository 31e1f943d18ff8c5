/*
 * Customizes how the app bar reacts to nested scrolls coming from a scrolling child. Both
 * nested-scroll callbacks first let the standard AppBarLayout behavior move the bar. Each then
 * passes its vertical delta and the scroll type to one shared check, which can end a fling at the
 * bar's edge.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import android.support.v4.view.ViewCompat;

/**
 * Stops a non-touch (fling) nested scroll once the app bar has reached its top or bottom edge.
 */
public class FixedAppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * No-argument form for setting the behavior in code, while the Context and AttributeSet form
     * is the one CoordinatorLayout uses when a layout names this behavior.
     */
    public FixedAppBarLayoutBehavior() {
    }

    public FixedAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override public void onNestedScroll(
        CoordinatorLayout coordinatorLayout,
        AppBarLayout child,
        View target,
        int dxConsumed,
        int dyConsumed,
        int dxUnconsumed,
        int dyUnconsumed,
        int type
    ) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
                             dxUnconsumed, dyUnconsumed, type);
        // Only dyUnconsumed is checked, which is the part of the scroll that was not absorbed.
        stopFlingAtEdge(dyUnconsumed, child, target, type);
    }

    @Override public void onNestedPreScroll(
        CoordinatorLayout coordinatorLayout,
        AppBarLayout child,
        View target,
        int dx,
        int dy,
        int[] consumed,
        int type
    ) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Here dy is the whole pending delta before anything consumes it.
        stopFlingAtEdge(dy, child, target, type);
    }

    private void stopFlingAtEdge(int dy, AppBarLayout child, View target, int type) {
        // Touch scrolls pass through unchanged, and only TYPE_NON_TOUCH scrolls, which come from
        // flings, can be stopped.
        if (type != ViewCompat.TYPE_NON_TOUCH) {
            return;
        }

        int curOffset = getTopAndBottomOffset();
        // Offset 0 is one edge. The other is the negative of
        // child.getTotalScrollRange(): if that returns 200, the edge is -200.
        if ((dy < 0 && curOffset == 0)
            || (dy > 0 && curOffset == -child.getTotalScrollRange())) {
            // With a range of 200, dy 10 at offset -200 stops the fling, while dy 10 at offset
            // -150 does not.
            ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
        }
    }
}
