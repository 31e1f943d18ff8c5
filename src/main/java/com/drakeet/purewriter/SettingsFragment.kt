/*
 * Builds the app's settings screen from a preference XML stored in a private "Settings.db"
 * shared-preferences file, and wires up click handlers, list entries, billing state and
 * fingerprint availability. onAttach must run first, because almost every method reads
 * parentActivity. onCreatePreferences then assigns the lateinit fields that onResume, click
 * handlers and billing callbacks use later. User edits arrive through onSharedPreferenceChanged
 * only between onStart and onStop; each is logged to Answers and then turned into an RxBus event
 * or a direct side effect. Listing and migrating old backup files runs on the io scheduler, and
 * AutoDispose ties that work to this fragment's lifecycle.
 */
package com.drakeet.purewriter

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.drakeet.purewriter.internal.Deprecateds
import com.drakeet.purewriter.internal.FingerprintDelegate
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * @see R.xml.c
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener,
    Preference.OnPreferenceClickListener, BillingDelegate.PurchaseCallback {

  /**
   * Assigned in onAttach by casting the context, so a host that is not a FragmentActivity throws
   * there.
   */
  private lateinit var parentActivity: FragmentActivity
  private lateinit var billingDelegate: BillingDelegate
  /**
   * Created only while the shared fingerprintUnlocked cache is still null. Later instances in the
   * same process reuse the cached answer and leave this null.
   */
  private var fingerprintDelegate: FingerprintDelegate? = null
  private lateinit var buyProPreference: Preference
  /**
   * Made visible only when old backup names exist, and hidden again once migration reports
   * progress 100.
   */
  private lateinit var deleteObsoleteFilesItem: Preference

  /**
   * The cast to T is unchecked, so a preference of the wrong type fails only where the result is
   * used as T.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T : Preference> requirePreference(key: CharSequence): T = findPreference(key) as T

  override fun onAttach(context: Context) {
    super.onAttach(context)
    parentActivity = context as FragmentActivity
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    // The file name and mode must be set before setPreferencesFromResource, so that the XML's
    // preferences read from and write to this file.
    preferenceManager.sharedPreferencesName = "Settings.db"
    preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
    setPreferencesFromResource(R.xml.c, null)
    // If content_text_size is not a ListPreference, the user sees a long toast, the activity
    // finishes, and the rest of setup is skipped.
    try {
      initContentTextSizePreference()
    } catch (e: ClassCastException) {
      e.printStackTrace()
      Toasts.showLong(
          parentActivity,
          "您的 Xposed 模块修改了纯纯写作的页面布局导致了致命错误，请禁用 Xposed 模块后重试:" + " ${e.message}"
      )
      parentActivity.finish()
      return
    }
    // Passing this as the PurchaseCallback routes billing callbacks here. It has to come before
    // initBuyProPreference, which reads billingDelegate.
    billingDelegate = BillingDelegate.attach(parentActivity, this)
    initWordCountModePreference()
    initBuyProPreference()
    if (fingerprintUnlocked == null) {
      fingerprintDelegate = FingerprintDelegate.attachWithoutListener(parentActivity as BaseActivity)
    }
    deleteObsoleteFilesItem = findPreference("delete_obsolete_files")
    requirePreference<Preference>("backup").onPreferenceClickListener = this
    requirePreference<Preference>("restore_backup").onPreferenceClickListener =
        this
    // word_count_mode starts disabled while as_a_word_for_a_count is on. A change to
    // as_a_word_for_a_count also toggles it.
    val asAWord: Boolean = Settings.isCjkCountEnabled(parentActivity)
    requirePreference<Preference>("word_count_mode").isEnabled = !asAWord
    findPreference("delete_obsolete_files").onPreferenceClickListener =
        this
    findPreference("about").onPreferenceClickListener = this
    findPreference("open_source_licenses").onPreferenceClickListener =
        this
  }

  @SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
  override fun onResume() {
    super.onResume()
    // The first resume after the delegate exists stores availability in the shared cache; when it
    // is false, the locker item is hidden.
    if (fingerprintDelegate != null)
      fingerprintUnlocked = fingerprintDelegate!!.isFingerprintAvailable
    if (!fingerprintUnlocked!!)
      requirePreference<Preference>("locker").isVisible = false
    bindDeleteObsoleteFilesPreference()
  }

  private fun bindDeleteObsoleteFilesPreference() {
    // Turns the list into its isEmpty flag and then negates it, so the item is visible only when
    // there are names. For example, [] gives empty=true and visible=false.
    Deprecateds.listOldBackupNames()
        .map { list -> list.isEmpty() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map { empty -> !empty }
        .`as`(AutoDispose.autoDisposable<Boolean>(AndroidLifecycleScopeProvider.from(this)))
        .subscribe { deleteObsoleteFilesItem.isVisible = it }
  }

  private fun initBuyProPreference() {
    buyProPreference = requirePreference("buy_pro")
    // When not pro, this starts a purchase and logs the click; otherwise it only shows the bought
    // toast. Returning true consumes the click.
    buyProPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
      if (!billingDelegate.isPro) {
        billingDelegate.purchase()
        Answers.getInstance().logCustom(CustomEvent("ClickToPurchase").putCustomAttribute("from", "setting"))
      } else {
        Toasts.show(parentActivity, R.string.bought)
      }
      return@OnPreferenceClickListener true
    }
    updateProPreference(billingDelegate.isPro)
  }

  private fun initContentTextSizePreference() {
    // Offers eight sizes starting two below the default. With a base of 16, the choices run
    // 14..21, and index 2 (16) carries the " (default)" suffix. Stored values are the plain
    // labels, without that suffix.
    val base = getDefaultTextSize(parentActivity)
    val values = arrayOfNulls<CharSequence>(8)
    val entries = arrayOfNulls<CharSequence>(8)
    for (i in 0 until entries.size) {
      val size: Int = base - 2 + i
      values[i] = TextSizes.label(size)
      if (i == 2) {
        entries[i] = TextSizes.label(size) + " (default)"
      } else {
        entries[i] = TextSizes.label(size)
      }
    }
    val contentTextSize = requirePreference<ListPreference>("content_text_size")
    contentTextSize.entries = entries
    contentTextSize.entryValues = values
    // With no stored value, the selection falls back to index 2, which is the default size.
    if (contentTextSize.value == null) {
      contentTextSize.setValueIndex(2)
    }
  }

  private fun initWordCountModePreference() {
    val wordCountMode = requirePreference<ListPreference>("word_count_mode")
    wordCountMode.setEntries(R.array.word_count_mode)
    // These values pair by position with R.array.word_count_mode, so that array's order must
    // match. Index 0 selects "NoSpace" when nothing is stored yet.
    wordCountMode.entryValues = arrayOf("NoSpace", "All")
    if (wordCountMode.value == null) {
      wordCountMode.setValueIndex(0)
    }
  }

  override fun onStart() {
    super.onStart()
    // Edits made while the fragment is stopped are not delivered here.
    preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
  }

  override fun onStop() {
    super.onStop()
    preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
  }

  override fun onPreferenceClick(preference: Preference): Boolean {
    // Handled keys return true. Any other key returns false, leaving the click to default
    // handling.
    return when (preference.key) {
      "backup" -> {
        BackupHelper(parentActivity).backup()
        true
      }
      "restore_backup" -> {
        BackupHelper(parentActivity).restore()
        true
      }
      "delete_obsolete_files" -> {
        deleteObsoleteFiles()
        true
      }
      "about" -> {
        AboutActivity.start(parentActivity)
        true
      }
      "open_source_licenses" -> {
        AboutActivity.start(parentActivity, true)
        true
      }
      else -> false
    }
  }

  @SuppressFBWarnings("SF_SWITCH_NO_DEFAULT")
  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
    // Every changed key is logged, including keys that have no branch below.
    Answers.getInstance().logCustom(CustomEvent("Settings").putCustomAttribute("key", key))
    when (key) {
      "word_count_mode" -> RxBus.post(WordCountEvent())
      "as_a_word_for_a_count" -> {
        val asAWord = sharedPreferences.getBoolean(key, false)
        requirePreference<Preference>("word_count_mode").isEnabled = !asAWord
        RxBus.post(WordCountEvent())
      }
      "content_text_size" -> RxBus.post(TextSizeEvent())
      "indent" ->
        IndentHelper(parentActivity).update(
            key, object : IndentHelper.Callback {
          override fun onUpdated() {
            Toasts.showLong(parentActivity, R.string.editor_settings_updated)
          }
        }
        )
      "insert_blank_lines_when_exporting" ->
        IndentHelper(parentActivity).update(key, R.string.insert_blank_lines_when_exporting_summary)
      "language" -> {
        // Applies the new language first, then notifies listeners, then recreates the activity so
        // it reloads resources in that language.
        LanguageManager.setLanguage(parentActivity, sharedPreferences.getString(key, null))
        RxBus.post(LanguageEvent())
        parentActivity.recreate()
      }
      "title_align_center" -> RxBus.post(TitleAlignEvent())
    }
  }

  private fun deleteObsoleteFiles() {
    // When a permission request is shown, this returns at once, and the user must tap the item
    // again after granting.
    if (StoragePermissions.requestIfNeeded(parentActivity)) {
      return
    }
    val confirmDialog = AlertDialog.Builder(parentActivity)
        .setTitle(R.string.deleting_obsolete_files)
        .setMessage(R.string.delete_obsolete_files_message)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
          val progressDialog = ProgressDialogBuilder(parentActivity)
              .setTitle(R.string.deleting_obsolete_files)
              .setMax(100).show()
          // Each progress step waits 200 ms on the io thread. The item is hidden when progress
          // reaches 100, and the dialog closes on completion. The work stops when this fragment is
          // destroyed.
          Deprecateds.migrateOldFilesAsync()
              .doOnNext { SystemClock.sleep(200) }
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .doOnComplete { progressDialog.dismiss() }
              .`as`(AutoDispose.autoDisposable<Int>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
              .subscribe { progress ->
                progressDialog.setProgress(progress)
                if (progress == 100) {
                  deleteObsoleteFilesItem.isVisible = false
                }
              }
        })
        .setCancelable(true).show()
    // Lists the files to be deleted in the confirm dialog while it is still showing
    Deprecateds.listOldBackupNames()
        .filter { StoragePermissions.isGranted(parentActivity) && confirmDialog.isShowing }
        .map { names ->
          if (names.isEmpty()) return@map ""
          // Writes each name on its own line with the "sdcard/" prefix, e.g. ["a","b"] becomes
          // "\nsdcard/a\nsdcard/b". The filter above skips this when permission is missing or the
          // dialog has closed.
          val builder = StringBuilder()
          for (name in names) {
            builder.append("\n")
            builder.append("sdcard/")
            builder.append(name)
          }
          builder.toString()
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(AutoDispose.autoDisposable<String>(AndroidLifecycleScopeProvider.from(this)))
        .subscribe {
          // An empty list maps to "", which leaves the message ending in ": ".
          confirmDialog.setMessage(parentActivity.getString(R.string.delete_obsolete_files_message) + ": " + it)
        }
  }

  override fun onBillingInitialized() {
    // Refreshes the summary once billing can report the purchase state.
    updateProPreference(billingDelegate.isPro)
  }

  override fun onProductPurchased(productId: String) {
    // Shows the bought summary only when the purchased product id is "pro".
    updateProPreference(productId == "pro")
  }

  private fun updateProPreference(isPro: Boolean) {
    buyProPreference.setSummary(if (isPro) R.string.bought else R.string.buy_pro_summary)
  }

  companion object {

    /**
     * Shared by every instance in the process. Null means fingerprint availability has not been
     * checked yet.
     */
    private var fingerprintUnlocked: Boolean? = null

    /**
     * Reads the integer resource that initContentTextSizePreference centres its size list on.
     */
    fun getDefaultTextSize(context: Context): Int = context.resources.getInteger(R.integer.content_text_size)
  }
}
