/*
 * Converts dp to whole pixels with the system display density, rounded.
 */
@file:JvmName("DpConverter")

package com.drakeet.purewriter

import android.content.res.Resources

fun Int.dpToPx(): Int = Math.round(this * Resources.getSystem().displayMetrics.density)
