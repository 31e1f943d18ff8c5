/*
 * Image button that paints a filled black oval behind its image, sized to the whole view.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public final class DarkRoundedImageButton extends AppCompatImageButton {
    private final Paint paint;
    private final RectF bounds;

    public DarkRoundedImageButton(Context context) {
        this(context, null);
    }

    public DarkRoundedImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The paint is configured once here, and anti-aliasing smooths the edge of the oval.
     */
    public DarkRoundedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        bounds = new RectF();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // left and top stay 0 from the RectF constructor, so a 48 by 48 view gets bounds from 0,0
        // to 48,48 and the oval fills the view.
        bounds.right = w;
        bounds.bottom = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is drawn before super.onDraw so the icon lands on top of it.
        canvas.drawOval(bounds, paint);
        super.onDraw(canvas);
    }
}
