/*
 * Image button that shows a PageSwitcherDrawable, is clickable and focusable, and consumes its own
 * long presses.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import com.drakeet.purewriter.PageSwitcherDrawable;

public class PageSwitcherButton extends AppCompatImageButton
    implements View.OnLongClickListener {

    private PageSwitcherDrawable drawable;


    public PageSwitcherButton(Context context) {
        this(context, null);
    }

    public PageSwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageSwitcherButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }


    /**
     * Called by the two- and three-argument constructors, and the one-argument constructor reaches
     * it through the two-argument one, so every instance gets a fresh drawable and the long-click
     * listener.
     */
    private void init() {
        drawable = new PageSwitcherDrawable(getContext());
        setImageDrawable(drawable);
        setContentDescription(null);
        setClickable(true);
        setFocusable(true);
        setOnLongClickListener(this);
    }

    /**
     * Let this button intercept long click event
     */
    @Override public boolean onLongClick(View v) {
        // Returning true marks the long press as handled, so the view performs no further
        // long-click handling of its own.
        return true;
    }
}
