/*
 * Tests the folder list in the writer's drawer. setUp seeds three Default articles, plus one in f1
 * and one in PW_Trash, makes "a" current and starts the writer. It waits for the three Default
 * titles, then opens the drawer and waits until the adapter receives a new item list. Helpers read
 * titles from the adapter, fire toolbar menu items, lay out the RecyclerView so rows exist to
 * click, step the drawer slide and press a dialog's positive button. Tests change sort, folder,
 * selection, search and rank through the UI, then read back SettingsHolder, Settings and the Room
 * DAOs.
 */
package com.drakeet.purewriter;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import static com.drakeet.purewriter.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderViewTest {

  private WriterActivity writer;
  private FolderView folderView;

  @After public void tearDown() {
    TestSupport.endBackgroundWork();
  }

  @Before public void setUp() {
    ArticleDao dao = Room.getInstance().getArticleDao();
    // The last argument is the rank, as the reorder test shows: apple 0, Cherry 1, Banana 2. The
    // second number is 10, 20 and 30 in turn, and the saved order follows it descending.
    dao.insert(new Article("a", "Banana", "yellow fruit", ArticleFormat.PlainText, 30, 10, "Default", null, 2));
    dao.insert(new Article("b", "apple", "red morning fruit", ArticleFormat.Markdown, 10, 20, "Default", null, 0));
    dao.insert(new Article("c", "Cherry", "small and red", ArticleFormat.PlainText, 20, 30, "Default", null, 1));
    dao.insert(TestSupport.article("d", "Elsewhere", "in a folder", "f1", 40));
    dao.insert(TestSupport.article("e", "Old", "in the trash", "PW_Trash", 50));
    Room.getInstance().getFolderDao().insertFolders(Collections.singletonList(
        new Folder("f1", "Notes", 1, null, 0, false, 0)));
    SettingsHolder.INSTANCE.setArticleId("a");
    writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    folderView = writer.findViewById(R.id.folder_view);
    // Only the three Default articles count; "d" in f1 and "e" in the trash are excluded.
    idleUntil(() -> titles().size() == 3);
    // Opening the drawer reloads the list. Keeping the old list reference lets the next wait
    // detect the new one, so tests never read a stale list.
    Object loaded = ((MultiTypeAdapter) list().getAdapter()).getItems();
    writer.getSlidingPanel().openDrawer(GravityCompat.START, false);
    idleUntil(() -> ((MultiTypeAdapter) list().getAdapter()).getItems() != loaded);
  }

  private RecyclerView list() {
    return folderView.findViewById(R.id.d9);
  }

  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    for (Object item : ((MultiTypeAdapter) list().getAdapter()).getItems()) {
      titles.add(((FolderView.ArticleItem) item).getArticle().getTitle());
    }
    return titles;
  }

  private void menu(int id) {
    Toolbar toolbar = folderView.findViewById(R.id.hi);
    toolbar.getMenu().performIdentifierAction(id, 0);
  }

  /**
   * Robolectric runs no layout pass on its own. Measuring and laying out at 600x2000 makes the
   * layout manager create the rows. The title must be in the list for its position to resolve.
   */
  private View row(String title) {
    list().measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list().layout(0, 0, 600, 2000);
    return list().getLayoutManager().findViewByPosition(titles().indexOf(title));
  }

  /** Robolectric draws no frames, so the drawer's slide is moved on here as frames would. */
  private boolean drawerSettled(boolean open) {
    // Each call advances one 100 ms step, so idleUntil repeats it until the drawer reaches the
    // wanted state.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    writer.getSlidingPanel().computeScroll();
    return writer.getSlidingPanel().isDrawerOpen(GravityCompat.START) == open;
  }

  private void confirm() {
    // Takes the most recent dialog, so it must be called right after the action that shows the
    // confirmation.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test public void listShowsTheFolderInTheSavedOrderAndTheMenuChangesIt() {
    // Saved order is Cherry, apple, Banana. After R.id.ge, the titles sort with upper case first,
    // so apple comes last, and SortOrder.TITLE_UP is stored and checked in the menu.
    assertEquals(Arrays.asList("Cherry", "apple", "Banana"), titles());
    menu(R.id.ge);
    idleUntil(() -> titles().get(0).equals("Banana"));
    assertEquals(Arrays.asList("Banana", "Cherry", "apple"), titles());
    assertEquals(SortOrder.TITLE_UP, Settings.INSTANCE.sortOption(writer));
    Toolbar toolbar = folderView.findViewById(R.id.hi);
    assertTrue(toolbar.getMenu().findItem(R.id.ge).isChecked());
  }

  @Test public void eachSortOrder() {
    int[] items = {R.id.gb, R.id.gd, R.id.gc, R.id.ga};
    // gb sorts by title as ge does, and ga restores the saved order. gd and gc give apple, Cherry,
    // Banana: ascending by the first number 10, 20, 30.
    List<List<String>> expected = Arrays.asList(
        Arrays.asList("Banana", "Cherry", "apple"),
        Arrays.asList("apple", "Cherry", "Banana"),
        Arrays.asList("apple", "Cherry", "Banana"),
        Arrays.asList("Cherry", "apple", "Banana"));
    for (int i = 0; i < items.length; i++) {
      menu(items[i]);
      List<String> want = expected.get(i);
      idleUntil(() -> titles().equals(want));
    }
  }

  @Test public void rowsShowTitleSummaryAndMarks() {
    View apple = row("apple");
    // apple is the Markdown article, and only it shows R.id.dc. R.id.bu is visible on Banana, the
    // current article "a", and invisible on apple.
    assertEquals(View.VISIBLE, apple.findViewById(R.id.dc).getVisibility());
    assertEquals("red morning fruit", ((android.widget.TextView) apple.findViewById(R.id.gx)).getText().toString());
    assertEquals(View.INVISIBLE, apple.findViewById(R.id.bu).getVisibility());
    assertEquals(View.VISIBLE, row("Banana").findViewById(R.id.bu).getVisibility());
  }

  @Test public void searchKeepsMatchesAndAnEmptyQueryRestores() {
    menu(R.id.fe);
    MaterialSearchView search = folderView.findViewById(R.id.fg);
    assertTrue(search.isSearchOpen());
    EditText input = (EditText) search.getChildAt(0);
    // "RED" keeps apple and Cherry, whose contents contain "red", so matching ignores case and
    // reads content. Clearing the query brings back all three.
    input.setText("RED");
    idleUntil(() -> titles().size() == 2);
    assertTrue(titles().containsAll(Arrays.asList("apple", "Cherry")));
    input.setText("");
    idleUntil(() -> titles().size() == 3);
    // Back first closes the open search and reports it handled.
    assertTrue(folderView.onBackPressed());
    assertTrue(!search.isSearchOpen());
  }

  @Test public void tapMakesTheArticleCurrentAndLongPressSelects() {
    // A tap makes Cherry current and loads its text into the editor. After a long press starts
    // selection, a tap on Banana leaves the current id at "c". Back ends selection, and taps
    // select again.
    row("Cherry").performClick();
    idleUntil(() -> "c".equals(SettingsHolder.INSTANCE.getArticleId()));
    idleUntil(() -> "small and red".equals(writer.getContentView().getText().toString()));
    row("apple").performLongClick();
    row("Banana").performClick();
    assertEquals("c", SettingsHolder.INSTANCE.getArticleId());
    assertTrue(folderView.onBackPressed());
    row("apple").performClick();
    idleUntil(() -> "b".equals(SettingsHolder.INSTANCE.getArticleId()));
  }

  @Test public void deleteMovesToTheTrashThenDeletesForGood() {
    row("Banana").performLongClick();
    // Deleting the current article clears the current id at once. Confirming moves it to PW_Trash
    // with rank Integer.MAX_VALUE and makes another article current.
    menu(R.id.bd);
    assertNull(SettingsHolder.INSTANCE.getArticleId());
    confirm();
    idleUntil(() -> !titles().contains("Banana") && SettingsHolder.INSTANCE.getArticleId() != null);
    Article trashed = Room.getInstance().getArticleDao().findById("a");
    assertEquals("PW_Trash", trashed.getFolderId());
    assertEquals(Integer.MAX_VALUE, trashed.getRank());
    assertNotEquals("a", SettingsHolder.INSTANCE.getArticleId());

    // Setting the folder id is enough for the list to show the trash, which now holds Banana and
    // Old. Deleting from the trash removes the row from the database.
    SettingsHolder.INSTANCE.setFolderId("PW_Trash");
    idleUntil(() -> titles().contains("Banana") && titles().contains("Old"));
    row("Old").performLongClick();
    menu(R.id.bd);
    confirm();
    idleUntil(() -> Room.getInstance().getArticleDao().findById("e") == null);
    idleUntil(() -> !titles().contains("Old"));
  }

  @Test public void moveSendsTheSelectionToThePickedFolder() {
    row("Cherry").performLongClick();
    menu(R.id.dw);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView folders = dialog.getListView();
    // The move dialog lists three folders, and item 1 is f1, as the stored folder id confirms.
    assertEquals(3, folders.getAdapter().getCount());
    shadowOf(folders).performItemClick(1);
    idleUntil(() -> !titles().contains("Cherry"));
    assertEquals("f1", Room.getInstance().getArticleDao().findById("c").getFolderId());
  }

  @Test public void eachFolderSwitchShowsThatFolder() {
    List<List<String>> expected = Arrays.asList(Collections.singletonList("Elsewhere"), Arrays.asList("Cherry", "apple", "Banana"));
    // The rounds alternate index 1 (f1, showing Elsewhere) and index 0 (Default). i = 0 gives 1 -
    // 0 = 1. Menu ag closes the drawer first, and picking a folder reopens it. After four rounds
    // the folder is Default again.
    for (int i = 0; i < 4; i++) {
      menu(R.id.ag);
      idleUntil(() -> drawerSettled(false));
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      shadowOf(dialog.getListView()).performItemClick(1 - i % 2);
      List<String> want = expected.get(i % 2);
      idleUntil(() -> drawerSettled(true) && titles().equals(want));
    }
    assertEquals("Default", folderView.getCurrentFolderId());
  }

  @Test public void newArticleIsEmptyCurrentAndFirstWhileTheOldOneStays() {
    // The new article becomes current and first in the list with empty content. Article "a" keeps
    // its text.
    shadowOf(writer).clickMenuItem(R.id.new_article);
    idleUntil(() -> titles().size() == 4);
    String created = SettingsHolder.INSTANCE.getArticleId();
    assertNotEquals("a", created);
    assertEquals(created, ((FolderView.ArticleItem) ((MultiTypeAdapter) list().getAdapter()).getItems().get(0)).getArticle().getId());
    assertEquals("", Room.getInstance().getArticleDao().findById(created).getContent());
    assertEquals("yellow fruit", Room.getInstance().getArticleDao().findById("a").getContent());
  }

  @Test public void backClosesTheOpenDrawer() {
    // With the drawer open, back closes the drawer instead of finishing the activity.
    writer.onBackPressed();
    idleUntil(() -> drawerSettled(false));
    assertFalse(writer.isFinishing());
  }

  @Test public void reorderSavesRanksWhenLeavingTheMode() {
    // R.id.du enters reorder mode, listing by rank: apple 0, Cherry 1, Banana 2.
    menu(R.id.du);
    idleUntil(() -> titles().equals(Arrays.asList("apple", "Cherry", "Banana")));
    // Ranks are saved only after leaving the mode. The results a = 0, c = 1, b = 2 mean the saved
    // order is Banana, Cherry, apple.
    folderView.onItemMove(0, 2);
    Toolbar toolbar = folderView.findViewById(R.id.hi);
    // Clicks every ImageButton in the toolbar to leave reorder mode.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
    }
    idleUntil(() -> Room.getInstance().getArticleDao().findById("b").getRank() == 2);
    assertEquals(0, Room.getInstance().getArticleDao().findById("a").getRank());
    assertEquals(1, Room.getInstance().getArticleDao().findById("c").getRank());
  }
}
