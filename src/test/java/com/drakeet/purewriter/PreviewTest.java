/*
 * Robolectric tests for the plain-text and Markdown preview screens: what they show, how they take
 * the night switch and the text size, and what they write to Documents/PureWriter under external
 * storage. Each test starts a screen through its companion start method, builds a fresh activity,
 * idles the main looper, and then checks views or reads back the exported files. The Markdown test
 * drives the WebView by hand: it finishes the page load and then feeds the JavaScript results to
 * the captured callbacks. Shared preferences carry the night state from one built activity to the
 * next within a test.
 */
package com.drakeet.purewriter;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.glomadrian.materialanimatedswitch.MaterialAnimatedSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

  /** FileProvider keeps the storage roots of the first test; each test has a storage of its own. */
  @Before public void forgetFileProviderRoots() throws Exception {
    // sCache is a static field, so get(null) reads it without an instance; emptying the map makes
    // FileProvider build its roots again from the external storage of the current test.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * A bare created Activity serves only as the context handed to the companion start methods.
   */
  private static android.app.Activity starter() {
    return Robolectric.buildActivity(android.app.Activity.class).create().get();
  }

  /**
   * The activity is built with no intent of its own, so the test relies on start leaving the title
   * and content where the new activity finds them.
   */
  private static PreviewActivity preview(String title, String content) {
    PreviewActivity.companion.start(starter(), title, content);
    PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
    // Runs the work the activity posted to the main thread, so the views are filled before any
    // assertion reads them.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static String read(String name) throws Exception {
    // Reads an exported file back as UTF-8 from Documents/PureWriter under external storage, the
    // folder the exports are expected in.
    return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/PureWriter/" + name).toPath()), StandardCharsets.UTF_8);
  }

  @Test public void previewShowsTheTextReadOnlyAndExportsItAsTxt() throws Exception {
    AppPrefs.shared(TestSupport.app()).edit().putString("content_text_size", "20").commit();
    PreviewActivity activity = preview("Notes", "Line one\nLine two");
    TextView title = activity.findViewById(R.id.hd);
    TextView content = activity.findViewById(R.id.b4);
    assertEquals("Notes", title.getText().toString());
    assertEquals(View.VISIBLE, title.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.hm).getVisibility());
    assertEquals("Line one\nLine two", content.getText().toString());
    assertFalse(content.isFocusable());
    assertFalse(title.isFocusable());
    // getTextSize is in pixels, and dividing by scaledDensity turns it back into sp; with a
    // scaledDensity of 2, for example, 40 px gives the stored 20.
    assertEquals(20f, content.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

    shadowOf(activity).clickMenuItem(R.id.f5);
    assertEquals("Line one\nLine two", read("Notes.txt"));
    // A second export under the same title must not overwrite Notes.txt, so the test expects the
    // numbered name Notes(1).txt.
    shadowOf(activity).clickMenuItem(R.id.f5);
    assertEquals("Line one\nLine two", read("Notes(1).txt"));
  }

  @Test public void fileNamesDropIllegalCharactersAndAnEmptyTitleIsUntitled() throws Exception {
    // With an empty title and empty content, the three views checked below flip the visibility
    // that the first test asserted.
    PreviewActivity activity = preview("", "");
    assertEquals(View.GONE, activity.findViewById(R.id.hd).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.hm).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.b4).getVisibility());
    activity.exportFile("", "body", "txt");
    assertEquals("body", read("Untitled.txt"));
    // Each of '/', ':' and '?' is dropped, so "a/b:c?" becomes abc.txt.
    activity.exportFile("a/b:c?", "x", "txt");
    assertEquals("x", read("abc.txt"));
  }

  @Test public void nightSwitchIsSavedAndRestored() {
    PreviewActivity activity = preview("T", "text");
    MaterialAnimatedSwitch night = PreviewActivity.getSwitchView(activity);
    // Toggling the switch both stores preview_night and repaints the h6 background in the eo
    // color.
    night.toggle();
    assertTrue(AppPrefs.shared(activity).getBoolean("preview_night", false));
    int dark = ContextCompat.getColor(activity, R.color.eo);
    assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.h6).getBackground()).getColor());

    // A second preview reads the stored flag, so it must start dark and with the switch already
    // checked.
    PreviewActivity again = preview("T", "text");
    assertEquals(dark, ((ColorDrawable) again.findViewById(R.id.h6).getBackground()).getColor());
    assertTrue(PreviewActivity.getSwitchView(again).isChecked());
  }

  @Test public void markdownPreviewRendersInThePageAndExportsTheSource() throws Exception {
    MarkdownPreviewActivity.Companion.start(starter(), "Doc", "# Hi \"you\"");
    MarkdownPreviewActivity activity = Robolectric.buildActivity(MarkdownPreviewActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    WebView web = activity.findViewById(R.id.df);
    // The page is loaded as data with a base URL, so its HTML is read from the shadow rather than
    // from a URL.
    String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("breaks: false"));
    assertTrue(page.contains("function parseMarkdown(text)"));
    // Robolectric never finishes a page load, so the test calls onPageFinished itself to trigger
    // the render call.
    shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
    // The source is passed as a JavaScript string literal with its quotes escaped: # Hi "you"
    // becomes "# Hi \"you\"".
    assertEquals("parseMarkdown(\"# Hi \\\"you\\\"\")", shadowOf(web).getLastEvaluatedJavascript());
    assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setTextColor('#"));
    shadowOf(activity).clickMenuItem(R.id.f3);
    assertEquals("# Hi \"you\"", read("Doc.md"));

    shadowOf(activity).clickMenuItem(R.id.f2);
    // A "null" result from the script must leave no HTML file behind.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertFalse(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/PureWriter/Doc.html").exists());
    shadowOf(activity).clickMenuItem(R.id.f2);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\u003Chtml>\\u003Ch1>Hi \\\"you\\\"\\u003C/h1>\\n\\u003C/html>\"");
    assertEquals("<html><h1>Hi \"you\"</h1>\n</html>", read("Doc.html"));
  }
}
