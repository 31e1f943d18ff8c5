/*
 * Small UI helpers shared by the screens: toasts, error dialogs, keyboard and clipboard access, a
 * progress dialog builder, listener adapters, timing, formatting and RecyclerView scrolling. Most
 * are stateless objects whose @JvmStatic functions Java code calls without INSTANCE. TimeTracer
 * alone keeps state, one start time per thread. ErrorDialogs posts to the main looper, so it can
 * be called from any thread.
 */
package com.drakeet.purewriter

import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import timber.log.Timber
import java.text.DateFormat
import java.util.Date

object Toasts {
  /**
   * Returns the shown Toast, so a caller can cancel it early.
   */
  @JvmStatic fun show(context: Context, text: CharSequence): Toast =
    Toast.makeText(context, text, Toast.LENGTH_SHORT).apply { show() }

  @JvmStatic fun show(context: Context, @StringRes text: Int): Toast = show(context, context.getText(text))

  @JvmStatic fun showLong(context: Context, text: CharSequence): Toast =
    Toast.makeText(context, text, Toast.LENGTH_LONG).apply { show() }

  @JvmStatic fun showLong(context: Context, @StringRes text: Int): Toast = showLong(context, context.getText(text))
}

object ErrorDialogs {
  /** A dialog over an activity; from any other context, such as a service, a long toast. */
  @JvmStatic fun show(context: Context, message: CharSequence) {
    // The work runs later on the main thread, even when show is called from a worker thread.
    Handler(Looper.getMainLooper()).post {
      if (context is Activity) {
        // The message is dropped when the activity is finishing, because its window is going away.
        if (!context.isFinishing) {
          AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
        }
      } else {
        Toasts.showLong(context, message)
      }
    }
  }

  @JvmStatic fun show(context: Context, @StringRes message: Int) = show(context, context.getText(message))
}

object KeyboardUtils {
  @JvmStatic fun hideKeyboard(context: Context) {
    // Only an activity with a focused view has a window token to hide from. Any other context, or
    // no focused view, makes this do nothing.
    val view = (context as? Activity)?.currentFocus ?: return
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
  }

  @JvmStatic fun showKeyboard(view: View) {
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT is a soft request that the system may decline.
    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
  }
}

object ClipboardUtils {
  fun copy(context: Context, text: CharSequence) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText(null, text))
  }
}

fun showCopiedToast(context: Context) {
  Toasts.show(context, context.getString(android.R.string.copy) + " ✓")
}

object EditTexts {
  /**
   * A null view and null text both give an empty string, never null.
   */
  @JvmStatic fun getText(editText: EditText?): String = editText?.text?.toString() ?: ""
}

object ViewUtils {
  @JvmStatic fun setVisible(view: View, visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    view.visibility = if (visible) View.VISIBLE else View.GONE
  }

  @JvmStatic fun setFocusable(view: View, focusable: Boolean) {
    // Both flags are set together, so the view takes focus from keys and from touch alike.
    view.isFocusable = focusable
    view.isFocusableInTouchMode = focusable
  }
}

/** A horizontal progress dialog, 0 to max. */
class ProgressDialogBuilder(context: Context) {
  private val dialog = ProgressDialog(context).apply { setProgressStyle(ProgressDialog.STYLE_HORIZONTAL) }

  /**
   * Each setter returns the builder through apply, so calls chain up to show().
   */
  fun setTitle(@StringRes title: Int) = apply { dialog.setTitle(title) }

  fun setMax(max: Int) = apply { dialog.max = max }

  fun show(): ProgressDialog = dialog.apply { show() }
}

/**
 * The bodies are empty, so a subclass overrides only the callback it needs.
 */
abstract class SimpleTextWatcher : TextWatcher {
  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(s: Editable) {}
}

abstract class SimpleAnimationListener : Animation.AnimationListener {
  override fun onAnimationStart(animation: Animation) {}
  override fun onAnimationEnd(animation: Animation) {}
  override fun onAnimationRepeat(animation: Animation) {}
}

/** Logs how long the code between start and end took, on the calling thread. */
object TimeTracer {
  /**
   * Each thread keeps its own start, so timings on different threads do not clash. On one thread,
   * a second start overwrites the first.
   */
  private val startTime = ThreadLocal<Long>()

  fun start() = startTime.set(SystemClock.elapsedRealtime())

  fun end(label: String) {
    // With no start on this thread, get() returns null and end returns without logging. The start
    // is not cleared, so a second end measures from the same start.
    Timber.d("%s: %d ms", label, SystemClock.elapsedRealtime() - (startTime.get() ?: return))
  }
}

object TimeFormatter {
  /**
   * Short date and time in the default locale; a new DateFormat is built on each call.
   */
  fun format(time: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time))
}

object TextSearch {
  /** Case-insensitive. */
  fun contains(text: String, query: String) = text.contains(query, ignoreCase = true)
}

/** The title itself, or the untitled label when it is blank. */
fun String.highlight(untitled: String): CharSequence = if (isBlank()) untitled else this

/**
 * Fails the cast when the layout manager is missing or is not a LinearLayoutManager.
 */
val RecyclerView.linearLayoutManager: LinearLayoutManager get() = layoutManager as LinearLayoutManager

/** Jumps to within pages screens of the position, then scrolls smoothly the rest of the way. */
fun RecyclerView.smoothScrollTo(position: Int, pages: Int) {
  val first = linearLayoutManager.findFirstVisibleItemPosition()
  // maxOf(1, ...) keeps span above zero before any child is laid out. With 8 children and pages 2,
  // span is 16: from first item 0, a target of 100 jumps to 84, and the last 16 rows are animated.
  val span = maxOf(1, childCount) * pages
  if (position > first + span) scrollToPosition(position - span)
  else if (position < first - span) scrollToPosition(position + span)
  smoothScrollToPosition(position)
}

class ContentTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  AppCompatTextView(context, attrs)

object TextRenderer {
  fun render(text: CharSequence, view: TextView) {
    view.text = text
  }
}

object Strings {
  /** The view's text, with a blank line between paragraphs when that export setting is on. */
  @JvmStatic fun exportedText(view: TextView?, applySettings: Boolean): String {
    val text = view?.text?.toString() ?: return ""
    // With applySettings false, the preference is never read.
    val blankLines = applySettings && shared(view.context).getBoolean("insert_blank_lines_when_exporting", false)
    // Each run of newlines, single or many, becomes exactly two: "a\nb\n\n\nc" becomes
    // "a\n\nb\n\nc".
    return if (blankLines) text.replace(Regex("\n+"), "\n\n") else text
  }
}

object BitmapUtils {
  /** The view drawn into a new bitmap, or null when one of that size can't be made. */
  @JvmStatic fun createBitmap(view: View, height: Int, width: Int): Bitmap? = try {
    // The arguments arrive as height, width and go to createBitmap as width, height. ARGB_8888
    // takes 4 bytes a pixel, so 1080 by 5000 needs about 21.6 MB. The view is drawn at its current
    // layout.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  } catch (e: OutOfMemoryError) {
    null
  } catch (e: IllegalArgumentException) {
    null
  }
}
