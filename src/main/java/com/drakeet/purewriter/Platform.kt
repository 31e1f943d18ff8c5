/*
 * Gathers Android helpers used around the app: context lookups, runtime permissions, language
 * overrides, notifications, launcher shortcuts, analytics and file uris. Permissions keeps pending
 * requests keyed by request code; an entry is added when a request actually asks the system and
 * removed when the activity forwards the result, so each code should belong to one request at a
 * time. LanguageManager saves the chosen language, ContextHelper applies it to new contexts and
 * ConfigHelper to the application's resources. NativeContext must be installed before
 * ShortcutSetup or ArticleNotifier.dismiss run, because both read it.
 */
package com.drakeet.purewriter

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.support.annotation.StringRes
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import java.io.File
import java.util.Locale

object ContextUtils {
  /**
   * Unwraps ContextWrapper layers until an Activity turns up; an application or service context
   * ends in null.
   */
  @JvmStatic fun getActivity(context: Context?): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> getActivity(context.baseContext)
    else -> null
  }

  @JvmStatic fun isInstalled(context: Context, packageName: String) = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }

  /** Opens the app, or its store page when it isn't installed. */
  @JvmStatic fun openPackage(context: Context, packageName: String) {
    val intent = context.packageManager.getLaunchIntentForPackage(packageName)
      ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    try {
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @JvmStatic fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
  }

  /**
   * Checks only that shared storage is mounted, not that this app is allowed to use it.
   */
  @JvmStatic fun isStorageAvailable(context: Context) =
    Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}

object PermissionGroups {
  @JvmField val REQUIRED = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}

object StoragePermissions {
  @JvmStatic fun isGranted(context: Context) = PermissionGroups.REQUIRED.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
  }

  /** Asks for the storage permission when it is missing; true when it asked. */
  @JvmStatic fun requestIfNeeded(activity: Activity): Boolean {
    if (isGranted(activity)) return false
    // 339 is the request code the result comes back with in the activity's
    // onRequestPermissionsResult.
    ActivityCompat.requestPermissions(activity, PermissionGroups.REQUIRED, 339)
    return true
  }
}

interface PermissionCallbacks {
  fun onGranted(requestCode: Int, grantPermissions: List<String>)
  fun onDenied(requestCode: Int, deniedPermissions: List<String>)
}

/**
 * Runtime permission requests. The activity hands its results to onRequestPermissionsResult,
 * which answers the request that asked with that code.
 */
object Permissions {
  /**
   * One entry per request code: a second request with the same code, made before the first is
   * answered, replaces it, and the first one's callbacks never run.
   */
  private val pending = HashMap<Int, Request>()

  fun with(activity: Activity) = Request(activity)

  /**
   * The dialog's positive button sends the request that the rationale holds.
   */
  fun showRationale(activity: Activity, rationale: Rationale) = DialogBuilder(activity) { rationale.proceed() }

  fun showSettingsDialog(activity: Activity, requestCode: Int) = DialogBuilder(activity) {
    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.fromParts("package", activity.packageName, null))
    // The activity's result for requestCode arrives when the user returns from the settings
    // screen, and the grant has to be checked again at that point.
    activity.startActivityForResult(intent, requestCode)
  }

  /** Denied with "don't ask again": the system no longer shows a rationale for it. */
  fun somePermanentlyDenied(activity: Activity, denied: List<String>) =
    denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // A code with no pending request, such as one already answered or asked outside Request, is
    // ignored.
    val request = pending.remove(requestCode) ?: return
    // A missing grant result counts as denied: with permissions [A, B] and results [GRANTED], B is
    // denied.
    val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
    if (denied.isEmpty()) request.callbacks?.onGranted(requestCode, permissions.toList())
    else request.callbacks?.onDenied(requestCode, denied)
  }

  class Request(val activity: Activity) {
    var requestCode = 0
    var callbacks: PermissionCallbacks? = null
    private var permissions = emptyArray<String>()
    private var rationaleHandler: ((Request, Rationale) -> Unit)? = null

    /**
     * Each setter returns the same Request, so a call chain ends in check().
     */
    fun requestCode(code: Int) = apply { requestCode = code }
    fun permissions(vararg list: String) = apply { permissions = arrayOf(*list) }
    fun callbacks(callbacks: PermissionCallbacks) = apply { this.callbacks = callbacks }
    fun rationaleHandler(handler: (Request, Rationale) -> Unit) = apply { rationaleHandler = handler }

    fun check() {
      // Only permissions not yet granted are asked for; when all are granted the callback runs at
      // once and nothing is stored in pending.
      val missing = permissions.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
      }
      if (missing.isEmpty()) {
        callbacks?.onGranted(requestCode, permissions.toList())
        return
      }
      val rationale = Rationale(this, missing)
      val handler = rationaleHandler
      // The handler runs only when the system wants an explanation for at least one missing
      // permission; without a handler the request goes straight out.
      if (handler != null && missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
        handler(this, rationale)
      } else {
        rationale.proceed()
      }
    }
  }

  class Rationale(private val request: Request, private val missing: List<String>) {
    fun proceed() {
      // Stored before asking, so the result that arrives later finds its request.
      pending[request.requestCode] = request
      ActivityCompat.requestPermissions(request.activity, missing.toTypedArray(), request.requestCode)
    }
  }

  class DialogBuilder(activity: Activity, private val onPositive: () -> Unit) {
    private val builder = AlertDialog.Builder(activity)

    fun title(@StringRes title: Int) = apply { builder.setTitle(title) }
    fun message(@StringRes message: Int) = apply { builder.setMessage(message) }
    fun positive(@StringRes text: Int) = apply { builder.setPositiveButton(text) { _, _ -> onPositive() } }
    fun negative(@StringRes text: Int, listener: (DialogInterface, Int) -> Unit) =
      apply { builder.setNegativeButton(text, listener) }

    fun show(): AlertDialog = builder.show()
  }
}

/** The language chosen in the settings ("language"), or null to follow the system. */
object LanguageManager {
  fun locale(context: Context): Locale? =
    shared(context).getString("language", null)?.takeIf { it.isNotEmpty() && it != "auto" }?.let { Locale(it) }

  fun setLanguage(context: Context, language: String?) {
    shared(context).edit().putString("language", language).apply()
    val locale = locale(context) ?: Locale.getDefault()
    // The JVM default is set first, so formatting that uses Locale.getDefault() follows the
    // choice.
    Locale.setDefault(locale)
    // A copy of the configuration is passed, so changing it leaves the one the resources hold
    // untouched until updateConfiguration runs.
    ConfigHelper.update(context.applicationContext, Configuration(context.resources.configuration))
  }
}

object ContextHelper {
  fun wrap(base: Context): Context {
    // With no chosen language the base context is returned unchanged and no configuration context
    // is made.
    val locale = LanguageManager.locale(base) ?: return base
    val configuration = Configuration(base.resources.configuration)
    configuration.setLocale(locale)
    return base.createConfigurationContext(configuration)
  }
}

object ConfigHelper {
  @Suppress("DEPRECATION")
  fun update(context: Context, configuration: Configuration) {
    // With no chosen language nothing is updated, and the resources keep whatever configuration
    // they already had.
    val locale = LanguageManager.locale(context) ?: return
    configuration.setLocale(locale)
    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
  }
}

/** The application context, for the parts that run without one of their own. */
object NativeContext {
  lateinit var context: Context
    private set

  fun install(context: Context) {
    // Stores the application context, which lives as long as the process, so no activity is held.
    this.context = context.applicationContext
  }
}

object AppInitializer {
  const val CHANNEL_ID = "articles"

  /** Creates the notification channel that ArticleNotifier posts to. */
  fun init(context: Context) {
    // Notification channels exist from Android O on; earlier versions post without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists is allowed, so init can run on every launch.
      val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.av), NotificationManager.IMPORTANCE_DEFAULT)
      context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
  }
}

object ShortcutProvider {
  /** The launcher shortcut that opens the writer. */
  fun collect(context: Context): List<ShortcutInfo> {
    // Launcher shortcuts need N_MR1 or later; older devices get an empty list.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return emptyList()
    val intent = Intent(context, WriterActivity::class.java).setAction(Intent.ACTION_VIEW)
    return listOf(ShortcutInfo.Builder(context, "write").setShortLabel(context.getString(R.string.en)).setIntent(intent).build())
  }
}

object ShortcutSetup {
  @JvmStatic fun setup(shortcuts: List<ShortcutInfo>) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
    // Setting dynamicShortcuts replaces the whole published list, so an empty list removes every
    // dynamic shortcut.
    NativeContext.context.getSystemService(ShortcutManager::class.java)?.dynamicShortcuts = shortcuts
  }
}

/** Starts a page view for every activity that comes to the front. */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
  override fun onActivityResumed(activity: Activity) = PageTracker.start(activity)
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityPaused(activity: Activity) {}
  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  override fun onActivityDestroyed(activity: Activity) {}
}

object PageTracker {
  private val started = HashMap<String, Long>()

  fun start(activity: Activity) {
    // Keyed by class name, so two instances of one activity share a single start time and the
    // later resume wins.
    started[activity.javaClass.simpleName] = SystemClock.elapsedRealtime()
  }

  /** Logs the page with the time it was shown. */
  fun stop(activity: Activity) {
    val name = activity.javaClass.simpleName
    // A stop with no matching start logs nothing, and because the entry is removed, a second stop
    // logs nothing either.
    val start = started.remove(name) ?: return
    Analytics.logEvent(Analytics.getInstance(), "Page",
      EventParams.of("name", name).put("ms", SystemClock.elapsedRealtime() - start))
  }
}

class EventParams private constructor() {
  val values = LinkedHashMap<String, Any>()

  fun put(key: String, value: Any) = apply { values[key] = value }

  companion object {
    @JvmStatic fun of(key: String, value: Any) = EventParams().put(key, value)
  }
}

object Analytics {
  @JvmStatic fun getInstance(): Answers = Answers.getInstance()

  /**
   * JvmOverloads also gives Java a logEvent(answers, name) without params.
   */
  @JvmStatic @JvmOverloads
  fun logEvent(answers: Answers, name: String, params: EventParams? = null) {
    val event = CustomEvent(name)
    params?.values?.forEach { (key, value) -> event.putCustomAttribute(key, value) }
    answers.logCustom(event)
  }

  fun onPause(activity: Activity) = logEvent(getInstance(), "Pause", EventParams.of("name", activity.javaClass.simpleName))
}

/** The notification that tells a save of the article failed. */
object ArticleNotifier {
  private const val ID = 1

  @JvmStatic fun showFailure(context: Context) {
    val notification = NotificationCompat.Builder(context, AppInitializer.CHANNEL_ID)
      .setSmallIcon(R.drawable.ex)
      .setContentTitle(context.getString(R.string.save_failed))
      .setAutoCancel(true)
      .build()
    // The fixed ID means a new failure replaces the one already shown instead of stacking, and
    // dismiss can cancel it.
    NotificationManagerCompat.from(context).notify(ID, notification)
  }

  @JvmStatic fun dismiss() = NotificationManagerCompat.from(NativeContext.context).cancel(ID)
}

object WriterBridge {
  /**
   * Throws when the context unwraps to no WriterActivity, and that includes a null result.
   */
  fun of(context: Context): WriterActivity = ContextUtils.getActivity(context) as WriterActivity
}

object UriUtils {
  /** The file path behind a file: or media content: uri, or null. */
  @JvmStatic fun getPath(context: Context, uri: Uri): String? {
    if ("file" == uri.scheme) return uri.path
    return try {
      // Reads the DATA column; a provider without it, or one that refuses the query, lands in the
      // catch and gives null, and so does an empty cursor.
      context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
      }
    } catch (e: Exception) {
      null
    }
  }
}

object FileIntents {
  @JvmStatic fun getUriForFile(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".files", file)

  @JvmStatic fun addFileData(context: Context, intent: Intent, mimeType: String, file: File, grant: Boolean) {
    intent.setDataAndType(getUriForFile(context, file), mimeType)
    // The read grant lets the receiving app open the content uri.
    if (grant) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }
}

object Files {
  fun readRawTextFile(context: Context, raw: Int): String =
    context.resources.openRawResource(raw).bufferedReader().use { it.readText() }
}

object FileNames {
  /** Drops the characters that file systems refuse in a name. */
  @JvmStatic fun removedIllegals(name: String) = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "")
}
