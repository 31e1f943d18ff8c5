/*
 * Checks colour-code input and asks the app's home screen widgets to redraw.
 */
package com.drakeet.purewriter

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

object PaperNames {
  /**
   * Requires exactly six or eight lower-case hex digits after "#", so "#F5EFE0" and "#fff" both
   * fail.
   */
  private val colorCode = Regex("^#([0-9a-f]{6}|[0-9a-f]{8})$")

  /** A colour code such as "#f5efe0", lower case, with or without alpha. */
  @JvmStatic fun isValid(input: String) = colorCode.matches(input)
}

object PaperWidget {
  /** Asks the app's home screen widgets, if any, to redraw with the new paper. */
  @JvmStatic fun updateWidgets(context: Context) {
    // setPackage keeps the broadcast inside this app.
    context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName))
  }
}
