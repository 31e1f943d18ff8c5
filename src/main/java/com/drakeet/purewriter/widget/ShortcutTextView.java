/*
 * AppCompatEditText subclass with no behaviour of its own; its three constructors pass straight to
 * the parent, which lets it be used from layouts.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public final class ShortcutTextView extends AppCompatEditText {

    public ShortcutTextView(Context context) {
        super(context);
    }

    public ShortcutTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
