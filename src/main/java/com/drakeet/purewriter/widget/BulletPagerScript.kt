/*
 * Shows a centered horizontal row of two bullet images and marks one of them as the current page.
 * The constructor adds both ImageViews with the same side margins, then calls setCurrentPage(0).
 * setCurrentPage gives the bullet at that index the active drawable and gives every other bullet
 * the inactive one. tintDrawable tints a drawable only when it gets a nonzero color.
 */
package com.drakeet.purewriter.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import com.drakeet.purewriter.R

class BulletPagerScript @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  private var inactiveColor = 0
  private var activeColor = 0

  init {
    gravity = Gravity.CENTER
    orientation = HORIZONTAL
    val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    val margin = Math.round(resources.getDimension(R.dimen.e_))
    layoutParams.setMargins(margin, 0, margin, 0)
    val bulletDrawable = ContextCompat.getDrawable(
        this.context, R.drawable.bs)
    // The inclusive range 0..1 runs twice, so the row always starts with exactly two bullets.
    for (i in 0..1) {
      val view = ImageView(this.context)
      view.setImageDrawable(bulletDrawable)
      addView(view, layoutParams)
    }
    setCurrentPage(0)
  }

  fun setCurrentPage(page: Int) {
    // Each call loads new drawables. One inactive instance is then shared by every non-current
    // child.
    val inactiveBullet = tintDrawable(
        ContextCompat.getDrawable(context, R.drawable.bs),
        inactiveColor)
    val activeBullet = tintDrawable(
        ContextCompat.getDrawable(context, R.drawable.ab),
        activeColor)
    val count = childCount
    for (i in 0 until count) {
      val view = getChildAt(i) as ImageView
      // A page outside 0 until childCount, such as -1 or 2, leaves every bullet inactive.
      if (i != page) {
        view.setImageDrawable(inactiveBullet)
      } else {
        view.setImageDrawable(activeBullet)
      }
    }
  }

  companion object {
    fun tintDrawable(
      drawable: Drawable?,
      color: Int
    ): Drawable? {
      var mutableDrawable = drawable
      // With color 0 the input comes back unchanged, even when it is null. A nonzero color with a
      // null drawable throws at the !! below.
      if (color != 0) {
        val wrapDrawable = DrawableCompat.wrap(mutableDrawable!!)
        DrawableCompat.setTint(wrapDrawable, color)
        wrapDrawable.setBounds(0, 0, wrapDrawable.intrinsicWidth,
            wrapDrawable.intrinsicHeight)
        mutableDrawable = wrapDrawable
      }
      return mutableDrawable
    }
  }
}
