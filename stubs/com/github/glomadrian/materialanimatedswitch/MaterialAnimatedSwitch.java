// Stand-in for MaterialAnimatedSwitch (not served): a two-state switch, dark when checked and
// light when not, toggled by a tap.
package com.github.glomadrian.materialanimatedswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MaterialAnimatedSwitch extends View {

    private boolean checked;
    private OnCheckedChangeListener listener;

    public MaterialAnimatedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumWidth((int) (48 * getResources().getDisplayMetrics().density));
        setMinimumHeight((int) (24 * getResources().getDisplayMetrics().density));
        setOnClickListener(v -> toggle());
        refresh();
    }

    public void toggle() {
        checked = !checked;
        refresh();
        if (listener != null) listener.onCheckedChanged(checked);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    private void refresh() {
        // This stub only swaps a flat background colour, while the library's switch draws and
        // animates its ball and track.
        setBackgroundColor(checked ? 0xFF37474F : 0xFFECEFF1);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
