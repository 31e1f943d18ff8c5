/*
 * Adds public helpers to DrawerLayout for finding a drawer child by gravity. Relative START and
 * END gravities are resolved against the layout's current direction before comparing.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;

public class SyncDrawerLayout extends DrawerLayout {

    public SyncDrawerLayout(Context context) {
        super(context);
    }

    public SyncDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the first child, in child order, whose resolved horizontal gravity matches, or null
     * if none does. For example, START in a right-to-left layout resolves to RIGHT and matches the
     * drawer laid out with gravity RIGHT or END.
     */
    public View findDrawerWithGravity(int gravity) {
        final int layoutDirection = ViewCompat.getLayoutDirection(this);
        final int absHorizontalGravity = GravityCompat.getAbsoluteGravity(
                gravity, layoutDirection) & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int childAbsGravity = getDrawerViewAbsoluteGravity(child);
            if ((childAbsGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == absHorizontalGravity) {
                return child;
            }
        }
        return null;
    }

    public int getDrawerViewAbsoluteGravity(View drawerView) {
        // Assumes the child carries DrawerLayout.LayoutParams; any other params type throws
        // ClassCastException.
        final int gravity = ((LayoutParams) drawerView.getLayoutParams()).gravity;
        final int layoutDirection = ViewCompat.getLayoutDirection(this);
        return GravityCompat.getAbsoluteGravity(gravity, layoutDirection);
    }
}
