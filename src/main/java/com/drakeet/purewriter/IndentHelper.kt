/*
 * Reacts to a changed preference key: one overload runs a callback when the key holds any stored
 * value, the other shows a long toast only when it holds true.
 */
package com.drakeet.purewriter

import android.app.Activity
import android.support.annotation.StringRes

/** Tells the user that an editor or export setting took effect. */
class IndentHelper(private val activity: Activity) {

  interface Callback {
    fun onUpdated()
  }

  fun update(key: String, callback: Callback) {
    if (shared(activity).contains(key)) callback.onUpdated()
  }

  fun update(key: String, @StringRes summary: Int) {
    if (shared(activity).getBoolean(key, false)) Toasts.showLong(activity, summary)
  }
}
