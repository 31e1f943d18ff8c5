/*
 * Builds the shortcut bar under the editor and the pieces of its panel. Item classes and
 * ItemViewBinder subclasses create each view in code: a leading mark, one view per shortcut and a
 * trailing space. A tap on a shortcut calls insert, which edits WriterActivity's content field
 * directly, so the bar only works inside that activity. The panel's page views, smooth scroller
 * and dot drawable style its paging.
 */
package com.drakeet.purewriter

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.drakeet.purewriter.data.Shortcut
import com.drakeet.purewriter.widget.ShortcutBar
import me.drakeet.multitype.ItemViewBinder

object DefaultShortcutText {
  /** Two ideographic spaces, the indent of a paragraph. */
  @JvmStatic fun getText() = "\u3000\u3000"
}

open class IndentItem

/** The first item of the shortcut bar. */
class HeaderItem : IndentItem()

/** The space after the last shortcut. */
class SpacerItem

/** The bar's leading mark. */
open class IndentViewBinder : ItemViewBinder<IndentItem, IndentViewBinder.ViewHolder>() {

  /**
   * The view fills the bar's height and is only as wide as its drawable. CENTER draws the image
   * unscaled in the middle.
   */
  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolder(ImageView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT)
    scaleType = ImageView.ScaleType.CENTER
  })

  public override fun onBindViewHolder(holder: ViewHolder, item: IndentItem) {
    (holder.view as ImageView).setImageDrawable(ContextCompat.getDrawable(holder.view.context, R.drawable.ab))
  }

  /**
   * This fixed id lies below any Int widened to Long, so it can never equal a shortcut's id. The
   * spacer and paste items use MIN_VALUE + 2 and + 3 the same way.
   */
  override fun getItemId(item: IndentItem) = Long.MIN_VALUE + 1

  class ViewHolder(@JvmField val view: View) : RecyclerView.ViewHolder(view)
}

class SpacerViewBinder : ItemViewBinder<SpacerItem, SpacerViewBinder.ViewHolder>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(48.dpToPx(), RecyclerView.LayoutParams.MATCH_PARENT)
  })

  override fun onBindViewHolder(holder: ViewHolder, item: SpacerItem) {
    holder.itemView.minimumWidth = 48.dpToPx()
  }

  override fun getItemId(item: SpacerItem) = Long.MIN_VALUE + 2

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

/**
 * A shortcut of the bar. A tap inserts its content into the writer's content field at the cursor,
 * then selects from cursorIndexStart to cursorIndexEnd within it; the paste shortcut inserts the
 * clipboard text.
 */
class ShortcutViewBinder(private val bar: ShortcutBar) : ItemViewBinder<Shortcut, ShortcutViewBinder.ViewHolder>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolder(TextView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT)
    gravity = Gravity.CENTER
    minWidth = 42.dpToPx()
    // Padding is in raw pixels, unlike the dp-derived minWidth, so its visual size varies with
    // screen density.
    setPadding(24, 0, 24, 0)
  })

  override fun onBindViewHolder(holder: ViewHolder, item: Shortcut) {
    (holder.itemView as TextView).text = item.title
    // The listener is set again on each bind, so a recycled view always inserts the item it
    // currently shows.
    holder.itemView.setOnClickListener { insert(item) }
  }

  /**
   * The paste shortcut is recognised by its type and given a fixed id, so its own id field never
   * becomes the item id.
   */
  override fun getItemId(item: Shortcut) = if (item is ShortcutBar.PasteShortcut) Long.MIN_VALUE + 3 else item.id.toLong()

  fun insert(shortcut: Shortcut) {
    // The bar's context must be a WriterActivity, or the cast throws ClassCastException. If there
    // is no content field, the tap does nothing.
    val editText = (bar.context as WriterActivity).contentView ?: return
    val editable = editText.text
    // min and max put the two ends in order, because a selection dragged backwards has its start
    // after its end. coerceAtLeast(0) turns the -1 reported when there is no selection into 0.
    val start = minOf(editText.selectionStart, editText.selectionEnd).coerceAtLeast(0)
    val end = maxOf(editText.selectionStart, editText.selectionEnd).coerceAtLeast(0)
    if (shortcut is ShortcutBar.PasteShortcut) {
      val clipboard = bar.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // Returns without editing when there is no clip, the clip has no items, or its first item
      // yields no text. coerceToText converts a non-text item, such as a URI, into text.
      val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(bar.context) ?: return
      editable.replace(start, end, text)
      // The cursor lands just after the pasted text: pasting "abc" at 5 puts it at 8.
      editText.setSelection(start + text.length)
    } else {
      editable.replace(start, end, shortcut.content)
      val length = shortcut.content.length
      // The indices are offsets into the inserted content, clamped to its length. Content "「」"
      // with both indices 1, inserted at 10, puts the cursor at 11, between the brackets. An index
      // of 5 clamps to 2, after them.
      editText.setSelection(start + shortcut.cursorIndexStart.coerceIn(0, length),
        start + shortcut.cursorIndexEnd.coerceIn(0, length))
    }
  }

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

/** A row of the shortcut panel's list page; no line of the app says what a row does. */
abstract class ShortcutAction(val label: String)

class FirstShortcutAction : ShortcutAction("1")
class SecondShortcutAction : ShortcutAction("2")
class ThirdShortcutAction : ShortcutAction("3")
class FourthShortcutAction : ShortcutAction("4")
class FifthShortcutAction : ShortcutAction("5")

class ShortcutActionBinder : ItemViewBinder<ShortcutAction, ShortcutActionBinder.ViewHolder>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolder(TextView(parent.context).apply {
    setPadding(32, 24, 32, 24)
  })

  override fun onBindViewHolder(holder: ViewHolder, item: ShortcutAction) {
    (holder.itemView as TextView).text = item.label
  }

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

/** A page of the shortcut panel. */
class PageItemView(context: Context) : FrameLayout(context)

/** The first page of the shortcut panel. */
class ShortcutPageView(context: Context) : FrameLayout(context)

/** Scrolls to a page at speed dots per inch per millisecond. */
class PageSmoothScroller(context: Context, private val speed: Float) : LinearSmoothScroller(context) {
  /**
   * The return value is milliseconds to travel one pixel, so speed acts as milliseconds per inch.
   * A speed of 25f on a 480 dpi screen gives about 0.052 ms per pixel, and a larger speed scrolls
   * more slowly.
   */
  override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = speed / displayMetrics.densityDpi
}

/** A dot that marks the page switcher. */
class PageSwitcherDrawable(context: Context) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.primary) }

  override fun draw(canvas: Canvas) {
    // The radius is a quarter of the shorter side, so the dot spans half the bounds: 24 by 24
    // bounds give a radius of 6 and a dot 12 across.
    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), minOf(bounds.width(), bounds.height()) / 4f, paint)
  }

  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  /**
   * TRANSLUCENT because everything outside the circle stays transparent.
   */
  override fun getOpacity() = PixelFormat.TRANSLUCENT

  override fun getIntrinsicWidth() = 24.dpToPx()

  override fun getIntrinsicHeight() = 24.dpToPx()
}
