/*
 * Typed getters and setters over the preferences that shared(context) returns, plus the two
 * Setting-table rows that SettingsHolder keeps. Each getter reads a fixed key and falls back to a
 * default when nothing is stored. Papers are kept as Gson JSON strings and decoded back into
 * Paper. FeatureFlags must get init before isFirstRun or setFirstRun, since both use the context
 * it saves.
 */
package com.drakeet.purewriter

import android.content.Context
import com.google.gson.Gson
import java.util.Locale

/**
 * The values of the settings screen and the writer's own choices, all kept in "Settings.db".
 */
object Settings {

  private val gson = Gson()

  fun isDisableFocus(context: Context) = shared(context).getBoolean("disable_focus", false)

  /** The content text size in sp; the stored value is the label of a size. */
  fun textSize(context: Context): Float {
    val base = context.resources.getInteger(R.integer.content_text_size)
    // A stored label such as "18" becomes 18f. No stored value, or one that is not a number, gives
    // the content_text_size integer resource.
    return shared(context).getString("content_text_size", null)?.toFloatOrNull() ?: base.toFloat()
  }

  fun isAutoBackupEnabled(context: Context) = shared(context).getBoolean("auto_backup", false)

  /**
   * With no saved selection, Paper.createDefault supplies one, and that default is not written
   * back.
   */
  fun getSelectedPaper(context: Context): Paper =
    readPaper(context, "selected_paper") ?: Paper.createDefault(context)

  fun setSelectedPaper(context: Context, paper: Paper) = writePaper(context, "selected_paper", paper)

  /** The custom paper, the one behind the purchase. */
  fun getCurrentPaper(context: Context): Paper =
    readPaper(context, "current_paper") ?: Paper.fromString(context.getString(R.string.ba), "#e0e0e0")

  fun save(context: Context, paper: Paper) = writePaper(context, "current_paper", paper)

  /** Every paper but the custom one is free; the custom one needs pro. */
  fun canUse(context: Context, paper: Paper): Boolean =
    paper != getCurrentPaper(context) || BillingStore.isPurchased(BillingDelegate.PRODUCT_ID)

  /**
   * Returns null when the key is unset, so each caller picks its own default. A stored string that
   * is not valid JSON makes Gson throw rather than return null.
   */
  private fun readPaper(context: Context, key: String): Paper? =
    shared(context).getString(key, null)?.let { gson.fromJson(it, Paper::class.java) }

  private fun writePaper(context: Context, key: String, paper: Paper) =
    shared(context).edit().putString(key, gson.toJson(paper)).apply()

  /**
   * The stored name goes back through valueOf, which throws IllegalArgumentException for a name
   * that is no longer a constant. An unset value gives CREATION_DOWN.
   */
  fun sortOption(context: Context): SortOrder =
    SortOrder.valueOf(shared(context).getString("sort_option", null) ?: SortOrder.CREATION_DOWN.name)

  fun setSortOption(context: Context, order: SortOrder) =
    shared(context).edit().putString("sort_option", order.name).apply()

  fun isFMBreaksEnabled(context: Context) = shared(context).getBoolean("fm_breaks", false)

  /**
   * Only the language code is compared, so every zh region counts as Chinese.
   */
  fun isChinese(locale: Locale) = locale.language == Locale.CHINESE.language

  /** "as_a_word_for_a_count": each CJK character counts as a word. */
  fun isCjkCountEnabled(context: Context) = shared(context).getBoolean("as_a_word_for_a_count", false)

  /** Whether the shortcut panel is shown. */
  fun isVisible(context: Context) = shared(context).getBoolean("show_shortcuts", true)

  fun wordCountMode(context: Context): String = shared(context).getString("word_count_mode", null) ?: "NoSpace"

  fun isCenterAligned(context: Context) = shared(context).getBoolean("title_align_center", false)

  /** "indent": each new paragraph starts with the default indent. */
  fun isIndentEnabled(context: Context) = shared(context).getBoolean("indent", false)
}

object TextSizes {
  /**
   * A size's label is its decimal string, the form textSize parses back with toFloatOrNull.
   */
  fun label(size: Int): String = size.toString()
}

object FeatureFlags {

  private var enabled = false
  /**
   * Keeps the application context rather than the one passed in, so holding it does not keep a
   * screen alive.
   */
  private var context: Context? = null

  /** The "「」" default shortcut is a feature of the Chinese locale. */
  fun init(context: Context) {
    this.context = context.applicationContext
    enabled = Settings.isChinese(Locale.getDefault())
  }

  fun isEnabled() = enabled

  /**
   * Needs init first: before it, context!! throws NullPointerException. An unset value counts as
   * the first run.
   */
  fun isFirstRun() = shared(context!!).getBoolean("first_run", true)

  fun setFirstRun(firstRun: Boolean) = shared(context!!).edit().putBoolean("first_run", firstRun).apply()
}

object DefaultSettings {
  /** No default-settings mode in this version: papers are applied in place when they allow it. */
  @JvmStatic fun isEnabled() = false

  @JvmStatic fun getDefaultNightMode() = false
}

object MessageGuide {
  fun isHidden(context: Context) = shared(context).getBoolean("message_guide_hidden", false)
}

/**
 * The current folder and article, two rows of the Setting table; a missing row means the
 * "Default" folder and no article.
 */
object SettingsHolder {
  const val FOLDER_KEY = "current_folder"
  const val ARTICLE_KEY = "current_article"

  /**
   * This is a getter, so each access asks Room.getInstance() again instead of keeping the first
   * dao.
   */
  private val dao get() = Room.getInstance().settingDao

  /**
   * Each read runs a query on the calling thread, and a missing row reads as "Default".
   */
  var folderId: String
    get() = dao.getValue(FOLDER_KEY) ?: "Default"
    set(value) = dao.put(Setting(FOLDER_KEY, value))

  /**
   * Setting null deletes the row instead of storing null. The findArticle stream then emits an
   * empty list, which WriterActivity turns into a new article.
   */
  var articleId: String?
    get() = dao.getValue(ARTICLE_KEY)
    set(value) = if (value == null) dao.remove(ARTICLE_KEY) else dao.put(Setting(ARTICLE_KEY, value))
}

object UserIdProvider {
  /**
   * Held only in memory for the process, as "default" until setUserId runs.
   */
  private var userId = "default"

  @JvmStatic fun setUserId(id: String) {
    userId = id
  }

  @JvmStatic fun userId() = userId
}
