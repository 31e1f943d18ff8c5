/*
 * Hosts a WebView that renders Markdown through a bundled HTML page, and lets callers restyle that
 * page and read it back. The constructor loads the page once. Calls made before it finishes
 * loading are queued in MarkdownWebViewClient and run in order from onPageFinished; after that
 * they run at once. Markdown reaches the page as an escaped JavaScript string literal, and getHtml
 * reads the document back as a JSON-encoded result that ResultCallback decodes for the caller.
 */
package com.drakeet.purewriter.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import com.drakeet.purewriter.Files
import com.drakeet.purewriter.R
import com.drakeet.purewriter.Settings
import com.drakeet.purewriter.Toasts

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings
import org.json.JSONTokener
import timber.log.Timber

class MarkdownView @JvmOverloads @SuppressLint("SetJavaScriptEnabled") constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

  private val webView: WebView
  private val webSettings: WebSettings
  private val webViewClient: MarkdownWebViewClient
  /**
   * Set when the page first finishes loading and never reset. runWhenPageReady reads it to choose
   * between running now and queueing.
   */
  private var pageLoaded = false

  init {
    val view = LayoutInflater.from(context).inflate(R.layout.bq, this)
    webView = view.findViewById(R.id.df)
    webSettings = webView.getSettings()
    webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
    webSettings.javaScriptEnabled = true
    webViewClient = MarkdownWebViewClient()
    webView.webViewClient = webViewClient
    webView.setBackgroundColor(Color.TRANSPARENT)
    webView.isVerticalScrollBarEnabled = false
    webView.isHorizontalScrollBarEnabled = false
    // Remote debugging of web contents is on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    setZoomControls(false)

    var indexHtml = Files.readRawTextFile(context, R.raw.a)
    // The raw page holds a ${breaks} placeholder, which is replaced by the true or false text of
    // the setting before loading. The option is therefore fixed at construction.
    indexHtml = indexHtml.replace(
      "\${breaks}", "${Settings.isFMBreaksEnabled(context)}"
    )
    // The asset base URL lets relative references in the page resolve against the app's bundled
    // assets.
    webView.loadDataWithBaseURL("file:///android_asset/", indexHtml, "text/html", "utf-8", null)
  }

  fun setTextColor(color: Int) {
    webViewClient.runWhenPageReady {
      // Formatting as eight hex digits puts alpha first, so dropping two characters keeps only
      // RGB: 0xFF336699 becomes ff336699, then #336699.
      val rgbString = String.format("%08x", color)
      webView.loadUrl(String.format("javascript:setTextColor('#%s')", rgbString.substring(2)))
    }
  }

  @SuppressFBWarnings("VA_FORMAT_STRING_USES_NEWLINE")
  fun renderMarkdown(markdown: String) {
    webViewClient.runWhenPageReady {
      // Escape the markdown so it can be embedded in a double-quoted JavaScript string literal
      val body = toJsStringLiteral(markdown)
      webView.evaluateJavascript("parseMarkdown($body)", null)
    }
  }

  private fun toJsStringLiteral(text: String): String {
    val sb = StringBuilder(text.length + 16)
    sb.append('"')
    for (c in text) {
      when (c) {
        '\\' -> sb.append("\\\\")
        '"' -> sb.append("\\\"")
        '\'' -> sb.append("\\'")
        '\n' -> sb.append("\\n")
        '\r' -> sb.append("\\r")
        '\u2028', '\u2029', '<', '>' -> sb.append(String.format("\\u%04x", c.toInt()))
        else -> if (c < ' ') sb.append(String.format("\\u%04x", c.toInt())) else sb.append(c)
      }
    }
    sb.append('"')
    return sb.toString()
  }

  /**
   * Not routed through runWhenPageReady, so it evaluates against whatever the WebView holds at
   * call time.
   */
  fun getHtml(resultCallback: (String) -> Unit) {
    // evaluateJavascript hands back the result JSON-encoded; ResultCallback decodes it.
    webView.evaluateJavascript(
      """
      (function() {
        return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');
      })();
      """,
      ResultCallback(resultCallback)
    )
  }

  /**
   * When enabled, pinch zoom works but the on-screen zoom buttons stay hidden.
   */
  private fun setZoomControls(enabled: Boolean) {
    if (enabled) {
      webSettings.builtInZoomControls = true
      webSettings.displayZoomControls = false
    } else {
      webSettings.builtInZoomControls = false
    }
  }

  inner class MarkdownWebViewClient : WebViewClient() {

    private val pendingRunnables = arrayListOf<Runnable>()

    /**
     * Returns true for every URL, so the WebView never navigates itself. The link goes to an
     * ACTION_VIEW intent instead, and if starting it throws, a toast is shown.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
      } catch (throwable: Throwable) {
        throwable.printStackTrace()
        Toasts.show(view.context, R.string.dh)
      }
      return true
    }

    override fun onPageFinished(view: WebView, url: String) {
      super.onPageFinished(view, url)
      pageLoaded = true
      // Runnables run in the order they were queued. Clearing afterwards keeps a later
      // onPageFinished from running them again.
      pendingRunnables.forEach { it.run() }
      pendingRunnables.clear()
    }

    override fun onReceivedError(
      view: WebView,
      errorCode: Int,
      description: String,
      failingUrl: String
    ) {
      Timber.tag("MarkdownView")
        .e("onReceivedError: errorCode: $errorCode description: $description failingUrl: $failingUrl")
    }

    /**
     * After the first load, the runnable runs immediately on the calling thread. Before that, it
     * waits in pendingRunnables until onPageFinished.
     */
    fun runWhenPageReady(runnable: Runnable) {
      if (pageLoaded) {
        runnable.run()
      } else {
        pendingRunnables.add(runnable)
      }
    }
  }

  private class ResultCallback(private val resultCallback: (String) -> Unit) : ValueCallback<String> {

    /**
     * evaluateJavascript passes the script result as JSON text. A string result arrives quoted and
     * escaped, and nextValue unquotes it into the raw HTML.
     */
    override fun onReceiveValue(value: String) {
      // Only a JSON string is a page; null or any other value exports nothing.
      (JSONTokener(value).nextValue() as? String)?.let { deliverHtml(it) }
    }

    fun deliverHtml(html: String) {
      resultCallback(html)
    }
  }
}
