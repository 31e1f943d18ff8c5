/*
 * Preference whose title is shown in bold, while everything else is left to the support library
 * Preference.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.widget.TextView;

import android.support.v7.preference.PreferenceViewHolder;

public final class BoldPreference extends Preference {

    public BoldPreference(Context context) {
        super(context);
    }

    public BoldPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoldPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BoldPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after the superclass has bound the row, so the bold typeface replaces whatever the
     * title had. Because it is set on every bind, it also holds when a row view is reused.
     */
    @Override public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a view under android.R.id.title is left unchanged.
        if (title != null) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
