/*
 * Shows one scrolling text screen that holds either R.string.en with a version suffix or the fixed
 * licence list, chosen by the boolean extra that start puts on the intent. The file also holds a
 * preference fragment that inflates R.xml.d over the shared "Settings.db" file.
 */
package com.drakeet.purewriter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ScrollView
import android.widget.TextView

/** The app's name and version, or the open source licenses of the libraries it uses. */
class AboutActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val text = TextView(this).apply { setPadding(48, 48, 48, 48) }
    // A missing extra reads as false, so a plain launch shows R.string.en followed by the version.
    text.text = if (intent.getBooleanExtra(EXTRA_LICENSES, false)) LICENSES
    else getString(R.string.en) + " v4.11"
    setContentView(ScrollView(this).apply { addView(text) })
  }

  companion object {
    private const val EXTRA_LICENSES = "open_source_licenses"
    private const val LICENSES = "Android Support Library, Room, RxJava, RxAndroid, AutoDispose, Gson, " +
      "Glide, Timber, ProcessPhoenix, OkHttp, marked: Apache License 2.0 or MIT License"

    fun start(context: Context, openSourceLicenses: Boolean = false) {
      context.startActivity(Intent(context, AboutActivity::class.java).putExtra(EXTRA_LICENSES, openSourceLicenses))
    }
  }
}

/** The second settings screen (R.xml.d); no line of the app opens it yet. */
class SecondarySettingsFragment : android.support.v7.preference.PreferenceFragmentCompat() {
  override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
    // Set before inflating, so every preference on this screen reads and writes the same file that
    // shared() opens.
    preferenceManager.sharedPreferencesName = "Settings.db"
    setPreferencesFromResource(R.xml.d, rootKey)
  }
}
