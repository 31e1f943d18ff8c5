/*
 * Ties editor chores for a WriterActivity to that activity's lifecycle: text size, word counting,
 * paper backgrounds, title layout and storage permissions. The companion's create builds the
 * delegate and registers it as a lifecycle observer, so onCreate has to look up the background
 * view before updateBackground can draw into it. While the activity is started, a two-second poll
 * on the IO scheduler compares the editor text with the stored paper and shows an error dialog
 * once five checks in a row have failed. The poll is disposed at ON_STOP. scheduleRecreate only
 * sets a flag, which the next onResume consumes.
 */
package com.drakeet.purewriter

import android.annotation.SuppressLint
import android.arch.lifecycle.DefaultLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class WriterDelegate private constructor(private val activity: WriterActivity) :
        DefaultLifecycleObserver {

    /**
     * Assigned in onCreate, so calling updateBackground before then throws because the lateinit is
     * still unset.
     */
    private lateinit var background: ImageView

    private val paperDao: PaperDao = Room.getInstance().articleDao

    /**
     * Counts consecutive failed checks. Any check that matches resets it to zero. It is written
     * from the IO thread.
     */
    private var failCount = 0
    fun updateTextSize() {
        val size = Settings.textSize(activity)
        // contentView must be non-null here, or the !! throws.
        activity.contentView!!.textSize = size
    }

    /**
     * Empty text gives 0 without reading settings. Otherwise CJK mode counts words, and any other
     * mode counts characters as countChars does.
     */
    fun countWords(string: String): Int {
        return if (string.isEmpty()) {
            0
        } else if (Settings.isCjkCountEnabled(activity)) {
            Companion.countWords(string)
        } else {
            countChars(activity, string)
        }
    }

    private var needRecreate = false

    fun scheduleRecreate() {
        needRecreate = true
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Looks up the background ImageView once; every later updateBackground call draws into
        // this view.
        background = activity.findViewById(R.id.ac)
    }

    override fun onStart(owner: LifecycleOwner) {
        requestPermissions()
        // Because the scope ends at ON_STOP, each onStart begins a new poll and the one before it
        // is disposed when the activity stops.
        val provider = AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_STOP)
        Flowable
            .interval(2, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                // Checks that the editor text matches the saved one. If there are
                // something wrong, always return true. So that error dialog will not display.
                val text = try {
                    activity.contentView?.let { EditTexts.getText(it) }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                    Crashlytics.logException(e)
                    return@map true
                }
                // Empty editor text, or no current article id, skips the comparison and returns
                // true without touching failCount, so the dialog filter drops that tick.
                if (text == null || text.isEmpty()) {
                    return@map true
                }
                val articleId = SettingsHolder.articleId ?: return@map true
                // Matches on equality, or on a difference of one trailing character when both
                // strings are longer than one character. For example, saved "abc" with editor "ab"
                // matches through savedWithoutLast, and editor "abcd" with saved "abc" matches
                // through textWithoutLast.
                val isFine =
                    paperDao.getPaper(articleId)?.text == text
                        || paperDao.getPaper(articleId)?.text?.let {
                    if (it.length > 1 && text.length > 1) {
                        val savedWithoutLast = it.substring(0, it.length - 1)
                        val textWithoutLast = text.substring(0, text.length - 1)
                        savedWithoutLast == text || textWithoutLast == it
                    } else {
                        false
                    }
                } ?: false
                // Only a false result moves toward the dialog. The filter after this step passes a
                // tick only when it failed and failCount is at least five.
                if (isFine) {
                    failCount = 0
                } else {
                    failCount ++
                }
                return@map isFine
            }
            .filter { !it && failCount >= 5 }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<Boolean>(provider))
            .subscribe {
                // Runs on the main thread. failCount is not reset here, so the dialog shows again
                // on each further failing tick.
                ErrorDialogs.show(activity, R.string.h_)
                Analytics.logEvent(Analytics.getInstance(), "IntervalFailed")
            }
    }

    override fun onResume(owner: LifecycleOwner) {
        // The flag is cleared before recreate, so one scheduleRecreate call leads to one recreate.
        if (needRecreate) {
            needRecreate = false
            activity.recreate()
        }
    }

    /**
     * Returns at once when storage is already granted. Otherwise it requests with code 338, the
     * same code the settings dialog uses. Cancelling the rationale calls this method again, so the
     * request repeats.
     */
    private fun requestPermissions() {
        if (StoragePermissions.isGranted(activity)) return
        Permissions
            .with(activity)
            .requestCode(338)
            .permissions(*PermissionGroups.REQUIRED)
            .callbacks(PermissionListener())
            .rationaleHandler { _, rationale ->
                if (activity.isFinishing) return@rationaleHandler
                Permissions
                    .showRationale(activity, rationale)
                    .title(R.string.gu)
                    .message(R.string.g_)
                    .positive(R.string.ch)
                    .negative(android.R.string.cancel, { _, _ ->
                        requestPermissions()
                    })
                    .show()
            }
            .check()
    }

    /**
     * On grant it starts the migration service. On denial it shows a settings dialog when some
     * permission is permanently denied, and cancelling that dialog shows a toast; any other denial
     * requests again.
     */
    internal inner class PermissionListener : PermissionCallbacks {
        @SuppressLint("CheckResult")
        override fun onGranted(requestCode: Int, grantPermissions: List<String>) {
            MigrationService.INSTANCE.start(activity)
        }

        override fun onDenied(requestCode: Int, deniedPermissions: List<String>) {
            if (Permissions.somePermanentlyDenied(activity, deniedPermissions)) {
                if (activity.isFinishing) return
                Permissions
                    .showSettingsDialog(activity, 338)
                    .title(R.string.gu)
                    .message(R.string.ga)
                    .positive(R.string.a7)
                    .negative(android.R.string.cancel, { _, _ ->
                        Toasts.show(activity, R.string.gd)
                    })
                    .show()
                return
            }
            requestPermissions()
        }
    }

    fun applyPaper(paper: Paper) {
        // The paper is applied in place only when it allows that and DefaultSettings is disabled.
        // Otherwise the activity is recreated so it is rebuilt with the new paper.
        if (paper.canApplyInPlace && !DefaultSettings.isEnabled()) {
            updateBackground(paper)
        } else {
            activity.recreate()
        }
    }

    fun updateBackground(paper: Paper) {
        if (paper.isColor()) {
            // Colour papers keep a colour string in resource. Color.parseColor throws
            // IllegalArgumentException when the string cannot be parsed.
            val color = Color.parseColor(paper.resource)
            background.setImageDrawable(ColorDrawable(color))
        } else {
            // A resource starting with "http" is loaded as a URL, and one starting with "/" as a
            // local file. Any other resource leaves the background unchanged.
            when {
                paper.resource.startsWith("http") -> Glide
                    .with(activity)
                    .load(paper.resource)
                    .apply(RequestOptions())
                    .into(background)

                paper.resource.startsWith("/") -> Glide
                    .with(activity)
                    .load(File(paper.resource))
                    .apply(RequestOptions())
                    .into(background)
            }
        }
        // On first run with an image paper, the flag is cleared first, so this happens once. Page
        // 2 is selected after 666 ms unless the activity is finishing.
        if (FeatureFlags.isFirstRun() && !paper.isColor()) {
            FeatureFlags.setFirstRun(false)
            Handler().postDelayed({
                if (!activity.isFinishing) {
                    activity.selectPage(2)
                }
            }, 666)
        }
    }

    fun refreshTextLayout() {
        applyTextLayout(activity, activity.titleView!!)
    }

    fun refreshVisibility() {
        // GONE removes the view from layout; it is not just hidden.
        activity.childView.visibility = if (Settings.isVisible(activity)) View.VISIBLE
        else View.GONE
    }

    fun sendBetaAnalytics() {
        if ("4.11 ".contains("beta")) {
            Answers.getInstance().logCustom(
                    CustomEvent("Beta").putCustomAttribute("version", "4.11 "))
        }
    }

    companion object {

        /**
         * The constructor is private, so this is the way to get a delegate already registered for
         * lifecycle callbacks.
         */
        fun create(owner: WriterActivity): WriterDelegate {
            val delegate = WriterDelegate(owner)
            owner.lifecycle.addObserver(delegate)
            return delegate
        }

        /**
         * "All" mode counts every character. Any other mode skips spaces, newlines and the
         * ideographic space U+3000, so "a b\n" gives 2, while tabs are still counted.
         */
        fun countChars(context: Context, text: String): Int {
            return if ("All" == Settings.wordCountMode(context)) {
                text.length
            } else {
                text.count { char -> char != ' ' && char != '\n' && char != '\u3000' }
            }
        }

        /**
         * Whether the previous char was a CJK char, so that a following non-CJK char is separated.
         */
        private var cjkSpacing = false

        /**
         * Puts a space before each CJK char and before the first non-CJK char after one, then
         * splits on whitespace. For example, "你好ab" becomes " 你 好 ab", which splits into 3 tokens.
         * cjkSpacing lives in the companion, so its value at the end of one call carries into the
         * first char of the next call.
         */
        fun countWords(text: String): Int {
            val sb = StringBuilder()
            text.forEach {
                val needsSeparation = it.isCjk()
                if (needsSeparation) {
                    sb.append(' ').append(it)
                    cjkSpacing = true
                } else {
                    if (cjkSpacing) sb.append(' ').append(it) else sb.append(it)
                    cjkSpacing = false
                }
            }
            return sb.trim()
                .split(Regex("[\\s \n\u3000]+"))
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
                .size
        }

        /**
         * Check if a char seems to be used in Chinese, Japanese and Korean languages
         */
        private fun Char.isCjk(): Boolean {
            return !isNonCjk(this)
        }

        /**
         * Only these ranges count as non-CJK. Every other char, Greek for example, is treated as
         * CJK and counted on its own.
         */
        private fun isNonCjk(char: Char): Boolean {
            return char.toInt() in 0x0..0xFF ||  // Basic Latin + Latin-1 Supplement
                    char.toInt() in 0xFF61..0xFFDC ||  // Half-width Katakana and Hangul
                    char.toInt() in 0xFFE8..0xFFEE ||  // Half-width symbols + Arrows
                    char.toInt() in 0x0900..0x097F // Devanagari (Hindi)
        }

        /**
         * On API 23 and later, centred titles use balanced line breaking with no hyphenation, and
         * other titles use simple breaking with normal hyphenation. Gravity is set on every
         * version.
         */
        fun applyTextLayout(context: Context, titleView: EditText) {
            val isCenterAligned = Settings.isCenterAligned(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isCenterAligned) {
                    titleView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                    titleView.breakStrategy = Layout.BREAK_STRATEGY_BALANCED
                } else {
                    titleView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                    titleView.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                }
            }
            titleView.gravity = if (isCenterAligned) Gravity.CENTER else Gravity.START
        }
    }
}
