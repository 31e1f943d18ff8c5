/*
 * Draws the drawable's bitmap scaled to the view width in an offscreen layer, shifted vertically
 * by a damped scroll value and optionally tinted. Then it cuts a triangle out of the top-left
 * corner and paints a white band along the top edge. init reads two pixel sizes once, setScrollY
 * only updates state and invalidates, and onDraw rebuilds the matrix and paths from that state on
 * every draw.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import android.support.v4.content.ContextCompat;
import com.drakeet.purewriter.R;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class TriangleImageView extends AppCompatImageView {

  private static PorterDuffXfermode clearXfermode =
      new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
  private boolean overlay;

  private Matrix imageMatrix = new Matrix();
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private Path path = new Path();

  private int scrollY = 0;
  /**
   * Both are set in init; baseOffset is where the cut and the band meet the left edge.
   */
  private int baseOffset = 0;
  private int triangleHeight = 0;

  private boolean triangleEnabled = false;

  @SuppressFBWarnings("URF_UNREAD_FIELD")
  private int backgroundColor = R.color.em;

  public TriangleImageView(Context context) {
    this(context, null);
  }

  public TriangleImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TriangleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr);
  }

  /**
   * Called once from the three-argument constructor; Math.abs keeps both sizes non-negative even
   * if a dimension resource is negative.
   */
  void init(Context context, AttributeSet attrs, int defStyle) {
    TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
        R.styleable.TriangleImageView,
        defStyle, 0);

    for (int index = 0, N = styledAttrs.getIndexCount(); index < N; ++index) {
      int attr = styledAttrs.getIndex(index);
      if (attr == 0) {
        backgroundColor = styledAttrs.getInt(attr, R.color.em);
      }
    }
    styledAttrs.recycle();

    baseOffset = Math.abs(getResources().getDimensionPixelSize(R.dimen.f1));
    triangleHeight = Math.abs(getResources().getDimensionPixelSize(R.dimen.ey));
    setScaleType(ImageView.ScaleType.CENTER);
  }

  @Override
  public void setScrollY(int dy) {
    // Moves halfway from the old value toward dy: old 0 and dy 100 give 50, and a second 100 gives
    // 75, which smooths jumps.
    scrollY = (int) ((dy + scrollY) * 0.5);
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    // The layer makes the CLEAR path below erase only this view's pixels, not whatever lies
    // underneath.
    int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
    Drawable d = getDrawable();
    if (d instanceof BitmapDrawable) {
      BitmapDrawable bd = (BitmapDrawable) d;
      if (bd.getBitmap() != null) {
        Bitmap bitmap = bd.getBitmap();
        // Example: a 100x200 bitmap on a 300x400 canvas gives ratio 2, newHeight 600 and diff
        // -200, so dy starts at -100 minus scrollY.
        float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
        int newHeight = (int) (canvas.getWidth() * ratio);
        int diff = canvas.getHeight() - newHeight;
        int dy = diff / 2 - scrollY;
        // Limit the offset to the free height
        if (Math.abs(dy) > Math.abs(diff)) {
          // Continuing the example, scrollY 150 gives dy -250, which is clamped to -200 so the
          // bitmap's bottom sits at the canvas bottom.
          dy = dy > 0 ? Math.abs(diff) : -Math.abs(diff);
        }
        float scaleFactor = (float) canvas.getWidth() / bitmap.getWidth();
        imageMatrix.reset();
        imageMatrix.postScale(scaleFactor, scaleFactor);
        imageMatrix.postTranslate(0, dy);
        canvas.drawBitmap(bitmap, imageMatrix, null);
      } else {
        // A BitmapDrawable with no bitmap fills black; drawables that are neither bitmap nor color
        // draw nothing here.
        canvas.drawColor(Color.BLACK);
      }
    } else if (d instanceof ColorDrawable) {
      super.onDraw(canvas);
    }

    // Draw the overlay color over the image
    if (overlay) {
      canvas.drawColor(
          ContextCompat.getColor(getContext(), R.color.ai));
    }

    if (!triangleEnabled) {
      // Clear the triangular shape
      paint.setXfermode(clearXfermode);
      path.reset();
      path.moveTo(0, 0);
      path.lineTo(getWidth(), 0);
      path.lineTo(0, baseOffset);
      path.lineTo(0, 0);
      path.close();

      canvas.drawPath(path, paint);
      // Restoring composites the cleared layer, so the white band below lands on the canvas and is
      // not erased.
      canvas.restoreToCount(saveCount);
      paint.setXfermode(null);

      paint.setColor(Color.WHITE);
      path.reset();
      // On the left edge the band spans baseOffset minus triangleHeight to baseOffset; on the
      // right edge it spans 0 to triangleHeight.
      path.moveTo(0, baseOffset - triangleHeight);
      path.lineTo(getWidth(), 0);
      path.lineTo(getWidth(), triangleHeight);
      path.lineTo(0, baseOffset);
      path.close();

      canvas.drawPath(path, paint);
    }
  }
}
