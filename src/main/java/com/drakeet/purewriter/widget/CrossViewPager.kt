/*
 * A ViewPager that takes mostly horizontal drags away from its children, forces every page scroll
 * to run for 600 ms by swapping in its own Scroller, and watches the first page for a rightward
 * swipe. onInterceptTouchEvent first asks the optional TouchInterceptor. It then adds up movement
 * since ACTION_DOWN to decide whether to claim the gesture. onTouchEvent reads the down position
 * and left-move flag that ACTION_DOWN resets.
 */
package com.drakeet.purewriter.widget

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.Scroller
import com.crashlytics.android.Crashlytics
import com.drakeet.purewriter.WriterActivity
import com.drakeet.purewriter.dpToPx
import kotlin.math.abs
import timber.log.Timber

/**
 * @description CrossViewPager intercepts mostly horizontal drags from its children.
 * Also, changes the scroll duration.
 */
class CrossViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): ViewPager(context, attrs) {

  var touchInterceptor: TouchInterceptor? = null
  var isSwipeEnabled = true
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val minSwipeDistance = 48.dpToPx()

  private var downX = 0f
  private var touchLastX = 0f
  private var totalDx = 0f
  private var totalDy = 0f
  private var lastY = 0f
  private var lastX = 0f
  private var movedLeft = false
  private var interceptResult: Boolean? = null

  /**
   * The context must be a WriterActivity. The cast runs only on first access, so a wrong context
   * fails late, inside onTouchEvent.
   */
  private val writer by lazy { context as WriterActivity }

  init {
    // This runs at construction so every later page change uses FixedScroller. If the reflective
    // lookup fails, the error is printed and the default scroller stays.
    FixedScroller(context).injectScroller(this)
  }

  companion object

  interface TouchInterceptor {

    fun intercept(ev: MotionEvent): Boolean
  }

  /**
   * Override 600ms scroller's duration
   */
  inner class FixedScroller(context: Context): Scroller(context) {

    /**
     * The duration the caller passes is ignored.
     */
    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
      super.startScroll(startX, startY, dx, dy, 600)
    }


    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
      super.startScroll(startX, startY, dx, dy, 600)
    }

    fun injectScroller(viewPager: ViewPager){
      try {
        val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
        scrollerField.isAccessible = true
        scrollerField.set(viewPager, this)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    touchInterceptor?.let {
      // When the interceptor accepts an event, this pager's own tracking is skipped for that
      // event.
      if (it.intercept(ev)) {
        return interceptResult ?: super.onInterceptTouchEvent(ev)
      }
    }
    return when (ev.action) {
      MotionEvent.ACTION_DOWN -> {
        downX = ev.x
        touchLastX = 0f
        movedLeft = false
        totalDx = 0f
        totalDy = 0f
        lastX = ev.x
        lastY = ev.y
        super.onInterceptTouchEvent(ev)
      }
      MotionEvent.ACTION_MOVE -> {
        var stopPropagation: Boolean

        val x = ev.x
        val y = ev.y
        // Absolute steps are summed, so back-and-forth movement also adds to the totals.
        totalDx += abs(x - lastX)
        totalDy += abs(y - lastY)
        lastX = x
        lastY = y

        // Example: totalDx 20 and totalDy 14 give 56 < 60, so the gesture is claimed (if 20
        // reaches touchSlop). totalDy 15 gives 60, which is not below 60, so it is not.
        stopPropagation = abs(totalDx) >= touchSlop && totalDy * 4 < totalDx * 3
        if (stopPropagation) {
          return true
        }
        // The try's value is ViewPager's own decision. If that throws, false is returned, because
        // stopPropagation is false here.
        try {
          // This may crash, so catch and report it.
          super.onInterceptTouchEvent(ev)
        } catch (e: Throwable) {
          e.printStackTrace()
          Crashlytics.logException(e)
          return stopPropagation
        }
      }
      else -> try {
        super.onInterceptTouchEvent(ev)
      } catch (e: Throwable) {
        e.printStackTrace()
        Crashlytics.logException(e)
        false
      }
    }

  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // On the first page, an up event ending more than 48dp right of the down point, with no
    // leftward step, enables swiping on the activity's pager.
    if (currentItem == 0) {
      when (ev.action) {
        MotionEvent.ACTION_MOVE ->  {
          val x = ev.x
          Timber.d("x: $x, lastX: $touchLastX")
          if (x < touchLastX) {
            movedLeft = true
          }
          touchLastX = x
        }
        MotionEvent.ACTION_UP -> {
          if (!movedLeft && ev.x - downX > minSwipeDistance
          ) {
            writer.pager.isSwipeEnabled = true
          }
        }
      }
    }
    return super.onTouchEvent(ev)
  }

  /**
   * @return true if well done.
   */
  fun goToPreviousPage(): Boolean {
    // On page 0 nothing changes and false is returned.
    if (currentItem != 0) {
      currentItem = currentItem - 1
      return true
    }
    return false
  }

}
