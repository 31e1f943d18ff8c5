/*
 * Gives list screens a shared setup. The adapter is built over the papers list, so subclasses fill
 * papers and notify the adapter to show rows. setupToolbar must be called after the layout is set,
 * and it wires the toolbar and the list. Theme changes pass from applyTheme to onThemeChanged,
 * which subclasses may override, and end in setStatusBarStyle.
 */
package com.drakeet.purewriter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * A screen with a toolbar and a list (layout a9): setupToolbar sets both up.
 */
public class BaseActivity extends AppCompatActivity implements ThemeHost {

  protected RecyclerView recyclerView;
  protected final Items papers = new Items();
  protected final MultiTypeAdapter adapter = new MultiTypeAdapter(papers);

  protected void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    recyclerView = findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);
  }

  protected void applyTheme(boolean nightMode) {
    onThemeChanged(nightMode);
  }

  protected void onThemeChanged(boolean nightMode) {
    setStatusBarStyle(nightMode);
  }

  /** Dark status bar icons on a light screen, light ones on a dark screen. */
  protected void setStatusBarStyle(boolean dark) {
    View decor = getWindow().getDecorView();
    int flags = decor.getSystemUiVisibility();
    // Only the light-status-bar flag is set or cleared; the other visibility flags are kept.
    decor.setSystemUiVisibility(dark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }
}
