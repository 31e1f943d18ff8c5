/*
 * Robolectric tests for the shortcut panel of the writer: the shortcut bar, inserting text from
 * it, the Markdown switch, the tabs, dragging, hiding and the compact height. setUp stores two
 * shortcuts, builds a WriterActivity, and waits until the article id is known and the bar has all
 * six items. Taps go through a RecyclerView that the test measures and lays out itself, because
 * Robolectric attaches no view holders without a layout. tearDown resets the static forceVisible
 * flag and restarts the Rx schedulers, since both outlive a single test.
 */
package com.drakeet.purewriter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.drakeet.purewriter.data.Shortcut;
import com.drakeet.purewriter.widget.ShortcutBar;
import com.drakeet.purewriter.widget.ShortcutLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import static com.drakeet.purewriter.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

  private WriterActivity writer;
  private ShortcutLayout panel;

  @Before public void setUp() {
    // The two stored shortcuts join the default one on the bar; together with a header, the paste
    // item and a spacer they make the six items the setUp waits for.
    Room.getInstance().getShortcutCollector().collect(Arrays.asList(
        new Shortcut("Bold", "****", 2, 2, 2), new Shortcut("Quote", "「」", 1, 1, 1)));
    writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    panel = (ShortcutLayout) writer.getChildView();
    idleUntil(() -> SettingsHolder.INSTANCE.getArticleId() != null && barItems().size() == 6);
  }

  @After public void tearDown() {
    // forceVisible is static, so a test that sets it would otherwise keep the panel from hiding in
    // every later test.
    ShortcutLayout.forceVisible = false;
    TestSupport.endBackgroundWork();
  }

  private RecyclerView barList() {
    ShortcutBar bar = panel.findViewById(R.id.g0);
    // The bar's first child is taken to be its RecyclerView.
    return (RecyclerView) bar.getChildAt(0);
  }

  private List<?> barItems() {
    return ((MultiTypeAdapter) barList().getAdapter()).getItems();
  }

  private void tap(int position) {
    RecyclerView list = barList();
    // Without a measure and layout, no view holders exist and findViewHolderForAdapterPosition
    // returns null; 3000 px wide is enough to lay out every item.
    list.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 3000, 100);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
  }

  @Test public void barShowsHeaderPasteAndShortcutsInRankOrderAndATapInsertsOne() {
    List<?> items = barItems();
    assertTrue(items.get(0) instanceof HeaderItem);
    assertTrue(items.get(1) instanceof ShortcutBar.PasteShortcut);
    List<String> titles = new ArrayList<>();
    for (Object item : items.subList(2, 5)) titles.add(((Shortcut) item).title);
    // The expected order is the default shortcut first, then Quote, then Bold.
    assertEquals(Arrays.asList(writer.getString(R.string.cq), "Quote", "Bold"), titles);
    assertTrue(items.get(5) instanceof SpacerItem);

    writer.getContentView().setText("ab");
    writer.getContentView().setSelection(1);
    // Position 4 is Bold, "****", inserted at the caret after "a": the text becomes "a****b" and
    // the caret moves to 1 + 2 = 3, between the two pairs of stars.
    tap(4);
    assertEquals("a****b", writer.getContentView().getText().toString());
    assertEquals(3, writer.getContentView().getSelectionStart());

    ClipboardManager clipboard = (ClipboardManager) writer.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText(null, "xyz"));
    // The paste item inserts the clipboard at the caret, 3: "a**" + "xyz" + "**b", and the caret
    // ends after the pasted text at 3 + 3 = 6.
    tap(1);
    assertEquals("a**xyz**b", writer.getContentView().getText().toString());
    assertEquals(6, writer.getContentView().getSelectionStart());
  }

  @Test public void defaultIndentShortcutIsInsertedOnce() {
    // A second writer is started to show that the default indent shortcut is not added again once
    // the preference below is false.
    Robolectric.buildActivity(WriterActivity.class).setup();
    int indents = 0;
    for (Object item : barItems()) {
      if (item instanceof Shortcut && DefaultShortcutText.getText().equals(((Shortcut) item).content)) indents++;
    }
    assertEquals(1, indents);
    assertFalse(AppPrefs.shared(writer).getBoolean("show_default_indent_shortcut", true));
  }

  @Test public void markdownSwitchSavesTheFormat() {
    String id = SettingsHolder.INSTANCE.getArticleId();
    ((CheckBox) panel.findViewById(R.id.aw)).setChecked(true);
    // The format is saved by a started service, so it is run before the database is read.
    TestSupport.runStartedServices();
    assertEquals(ArticleFormat.Markdown, Room.getInstance().getArticleDao().findById(id).getExtension());
    assertEquals("Markdown mode", ShadowToast.getTextOfLatestToast());
  }

  @Test public void tabAlphaFollowsThePage() {
    panel.setTabsVisible(true);
    // Showing page 2 with tabs visible should leave dv fully opaque and dd visible at half alpha.
    panel.show(2);
    assertEquals(1f, panel.findViewById(R.id.dv).getAlpha(), 0f);
    assertEquals(0.5f, panel.findViewById(R.id.dd).getAlpha(), 0.01f);
    assertEquals(View.VISIBLE, panel.findViewById(R.id.dd).getVisibility());
  }

  @Test public void aShortDragWithTabsReturnsToRest() {
    panel.setTabsVisible(true);
    panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    panel.layout(0, 0, 400, 800);
    long time = SystemClock.uptimeMillis();
    // The finger moves 70 px down, from 100 to 170, over five moves 100 ms apart.
    int[] path = {100, 130, 140, 150, 160, 170};
    for (int i = 0; i < path.length; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
      panel.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, action, 200, path[i], 0));
    }
    View content = panel.getChildAt(0);
    // The content follows the drag only partly: its top moves by more than 0 but less than 40 px
    // for the 70 px moved.
    assertTrue(content.getTop() > 0 && content.getTop() < 40);
    // The up event comes 5 s later, far too slow to count as a fling, so the panel settles back
    // without an animation and stays shown.
    panel.dispatchTouchEvent(MotionEvent.obtain(time, time + 5000, MotionEvent.ACTION_UP, 200, 170, 0));
    assertNull(panel.getAnimation());
    assertTrue(panel.isShowing());
  }

  @Test public void hideShowAndForceVisible() {
    ShortcutLayout.forceVisible = true;
    // While forceVisible is set, hide is ignored.
    panel.hide();
    assertTrue(panel.isShowing());
    ShortcutLayout.forceVisible = false;
    panel.hide();
    assertFalse(panel.isShowing());
    // tryHide returns false when the panel is already hidden, and true when it was showing and is
    // hidden by the call.
    assertFalse(panel.tryHide());
    panel.show();
    assertTrue(panel.isShowing());
    assertTrue(panel.tryHide());
  }

  @Test public void arrowTogglesTheCompactHeight() {
    // After a9 is clicked the panel is compact, and the eh pager takes the bu dimension as its
    // height.
    panel.findViewById(R.id.a9).performClick();
    assertTrue(panel.isCompact());
    View pager = panel.findViewById(R.id.eh);
    assertEquals(writer.getResources().getDimensionPixelOffset(R.dimen.bu), pager.getLayoutParams().height);
  }
}
