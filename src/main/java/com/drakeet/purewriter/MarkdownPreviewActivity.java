/*
 * Preview screen that renders a note's body as Markdown on top of the shared PreviewActivity
 * behavior. The Companion start method puts title and text into PreviewActivity's static storage
 * before launching, so nothing travels in the Intent. setContent keeps the raw text beside the
 * rendered view, letting one menu item export the unrendered Markdown while another asks the view
 * for HTML through a callback and exports that.
 */
package com.drakeet.purewriter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Space;

import com.drakeet.purewriter.widget.MarkdownView;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MarkdownPreviewActivity extends PreviewActivity {
  public static final Companion Companion = new Companion(null);
  private HashMap viewCache;

  private MarkdownView markdownView;

  /**
   * Empty by default so an export before any setContent passes an empty body instead of null.
   */
  private String rawContent = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    markdownView = findViewById(R.id.de);
    final EditText editText = getTitleEdit();
    // Only when the title is visible and the setting is on does focusability move from the title
    // edit to the empty Space.
    if (editText != null && editText.getVisibility() == View.VISIBLE
        && Settings.INSTANCE.isDisableFocus(this)) {
      if (editText != null) {
        ViewUtils.setFocusable(editText, false);
      }
      final Space space = getEmptyView();
      if (space != null) {
        ViewUtils.setFocusable(space, true);
      }
    }
  }

  @Override
  protected void setContent(String content) {
    this.rawContent = content;
    // isEmpty treats null and "" alike, so the view is hidden; rawContent still stores the value
    // as given.
    if (!TextUtils.isEmpty(content)) {
      markdownView.setVisibility(View.VISIBLE);
      markdownView.renderMarkdown(content);
    } else {
      markdownView.setVisibility(View.GONE);
    }
  }

  @Override
  protected void applyTheme(boolean isDarkTheme) {
    super.applyTheme(isDarkTheme);
    int color;
    if (isDarkTheme) {
      color = ContextCompat.getColor(this, R.color.bt);
      markdownView.setTextColor(color);
    }
    else {
      color = ContextCompat.getColor(this, R.color.bs);
      markdownView.setTextColor(color);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Runs after the base class builds the menu, then hides the f5 item and shows f3.
    super.onCreateOptionsMenu(menu);
    MenuItem saveAsTxtItem = menu.findItem(R.id.f5);
    saveAsTxtItem.setVisible(false);
    MenuItem saveAsMdItem = menu.findItem(R.id.f3);
    saveAsMdItem.setVisible(true);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The base result is ignored and true is returned, so every item counts as handled.
    super.onOptionsItemSelected(item);
    if (item.getItemId() == R.id.f3) {
      // Exports rawContent, the unrendered text, not what the view displays.
      exportFile(EditTexts.getText(getTitleEdit()), rawContent, "md");
    }
    else if (item.getItemId() == R.id.f2) {
      // The export runs only when the view delivers the HTML string to this callback.
      markdownView.getHtml(new Function1<String, Unit>() {
        @Override
        public Unit invoke(String it) {
          exportFile(EditTexts.getText(getTitleEdit()), it, "html");
          return Unit.INSTANCE;
        }
      });
    }
    return true;
  }

  @Override
  public int getLayoutId() {
    return R.layout.a_;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Starts this activity.
     *
     * @param context 开启者
     * @param title 标题
     * @param rawContent 内容
     */
    public final void start(Context context, String title, String rawContent) {
      // Content must be stored before the activity starts so it is in place when the preview reads
      // it.
      PreviewActivity.companion.storeContent(title, rawContent);
      context.startActivity(new Intent(context, MarkdownPreviewActivity.class));
    }
  }

  @Override
  public View findCachedViewById(int id) {
    // Lazily created; a lookup that finds no view stores null, so later calls for that id query
    // the hierarchy again.
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View) this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }
}
