@file:JvmName("AppPrefs")

package com.drakeet.purewriter

import android.content.Context
import android.content.SharedPreferences

/** The app's preferences, the same "Settings.db" file that the settings screen writes. */
fun shared(context: Context): SharedPreferences =
  context.getSharedPreferences("Settings.db", Context.MODE_PRIVATE)
