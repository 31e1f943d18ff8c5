/*
 * Clips the drawing of its children to a rounded rectangle with a 24dp corner radius. init
 * converts the radius to pixels and moves the view to a software layer. dispatchDraw builds the
 * rounded path on every frame, clips to it, draws the children and restores the canvas. The view's
 * own background is drawn before dispatchDraw and is not clipped.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Clip its surfaces and children to be round.
 */
public class RoundedCornerLayout extends ConstraintLayout {
    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The radius is fixed at 24dp and scaled by screen density, so a density of 2.0 gives 48
        // px.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        // clipPath is not supported on hardware-accelerated canvases before API 18, so drawing
        // goes through a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override public void dispatchDraw(Canvas canvas) {
        // Restoring to this count removes the clip, so anything drawn after the children, such as
        // the foreground, is not rounded.
        int saveCount = canvas.save();
        Path path = new Path();
        RectF rectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.INTERSECT);
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
