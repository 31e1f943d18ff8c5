/*
 * Runs the writer screen and its background saver under Robolectric, then checks what lands in the
 * Room database, the history snapshots, notifications, dialogs and started activities. The tests
 * share process-wide singletons (SettingsHolder.INSTANCE, Room.getInstance(), AppPrefs), so each
 * test waits with idleUntil or runStartedServices before it asserts. resetRx restores the
 * schedulers and background work after every test. save drives the saving service directly, while
 * launch builds a whole activity and waits until it has picked an article id.
 */
package com.drakeet.purewriter;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.TileService;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static com.drakeet.purewriter.TestSupport.app;
import static com.drakeet.purewriter.TestSupport.idleUntil;
import static com.drakeet.purewriter.TestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WriterTest {

  /**
   * Runs after every test, so a TestScheduler that one test installs does not drive the timers of
   * the next.
   */
  @After public void resetRx() {
    RxJavaPlugins.reset();
    TestSupport.endBackgroundWork();
  }

  private static WriterActivity launch() {
    WriterActivity writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    // setup() can return before an article id is chosen, and callers read the id right away, so
    // waiting here keeps them from getting null.
    idleUntil(() -> SettingsHolder.INSTANCE.getArticleId() != null);
    return writer;
  }

  private static void save(String id, String title, String content, ArticleFormat format) {
    ArticleSaverIntentService.launcher.startSaving(app(), id, title, content, format);
    // startSaving only queues the service; running the started services makes the save finish
    // before the caller asserts.
    runStartedServices();
  }

  private static HistoryDao history() {
    return Room.getInstance().getHistoryDao();
  }

  @Test public void typedArticleIsSavedWithOneSnapshot() {
    WriterActivity writer = launch();
    String id = SettingsHolder.INSTANCE.getArticleId();
    writer.getTitleView().setText("Morning");
    writer.getContentView().setText("The first line.");
    // Typing queues saves through the service; running them here is what writes the article and
    // its first snapshot.
    runStartedServices();
    Article saved = Room.getInstance().getArticleDao().findById(id);
    assertEquals("Morning", saved.getTitle());
    assertEquals("The first line.", saved.getContent());
    assertEquals(1, history().count(id));
    assertEquals("The first line.", history().findByArticleId(id).article.getContent());
  }

  @Test public void currentArticleChangeLoadsItAndClearingMakesANewOne() {
    WriterActivity writer = launch();
    String first = SettingsHolder.INSTANCE.getArticleId();
    Room.getInstance().getArticleDao().insert(TestSupport.article("b", "Second", "Other text", "Default", 1));
    SettingsHolder.INSTANCE.setArticleId("b");
    // Changing the id in the settings is what makes the open writer load article b; the load is
    // asynchronous, hence the wait.
    idleUntil(() -> "Other text".equals(writer.getContentView().getText().toString()));
    assertEquals("Second", writer.getTitleView().getText().toString());
    // Clearing the id makes the writer create a new, empty article and store its id, which the
    // wait below looks for.
    SettingsHolder.INSTANCE.setArticleId(null);
    idleUntil(() -> SettingsHolder.INSTANCE.getArticleId() != null);
    String created = SettingsHolder.INSTANCE.getArticleId();
    assertFalse(created.equals(first) || created.equals("b"));
    assertEquals("", writer.getContentView().getText().toString());
  }

  @Test public void snapshotsMergeWhenSmallAndRecentAndAddOtherwise() throws Exception {
    Room.getInstance().getArticleDao().insert(TestSupport.article("a", "T", "", "Default", 1));
    save("a", "T", "hello", ArticleFormat.PlainText);
    save("a", "T", "hello world", ArticleFormat.PlainText);
    assertEquals(1, history().count("a"));
    assertEquals("hello world", history().findByArticleId("a").article.getContent());

    // Growing "hello world" by 51 characters no longer counts as a small change, so a second
    // snapshot is added instead of merging.
    save("a", "T", "hello world" + new String(new char[51]).replace('\0', 'x'), ArticleFormat.PlainText);
    assertEquals(2, history().count("a"));

    // The text changes a lot and the format becomes Markdown, so a third snapshot is added.
    save("a", "T", "short", ArticleFormat.Markdown);
    assertEquals(3, history().count("a"));

    // Ages every snapshot by 31 seconds, so "shorter", a small same-format edit of "short", is no
    // longer recent and gets a fourth snapshot.
    Room.getInstance().getOpenHelper().getWritableDatabase()
        .execSQL("UPDATE History SET createTime = createTime - 31000");
    save("a", "T", "shorter", ArticleFormat.Markdown);
    assertEquals(4, history().count("a"));
    // The article itself takes the format of the last save.
    assertEquals(ArticleFormat.Markdown, Room.getInstance().getArticleDao().findById("a").getExtension());
  }

  @Test public void snapshotsStopAt36DroppingTheOldest() {
    Room.getInstance().getArticleDao().insert(TestSupport.article("a", "T", "", "Default", 1));
    // The formats alternate so that each save adds its own snapshot; the limit of 36 drops v0 and
    // v1, leaving v2 as the oldest and v37 as the newest.
    for (int i = 0; i < 38; i++) {
      save("a", "T", "v" + i, i % 2 == 0 ? ArticleFormat.PlainText : ArticleFormat.Markdown);
    }
    assertEquals(36, history().count("a"));
    assertEquals("v2", history().findOldestByArticleId("a").article.getContent());
    assertEquals("v37", history().findByArticleId("a").article.getContent());
  }

  @Test public void unchangedInputWritesNothingAndAMissingArticleNotifies() {
    Room.getInstance().getArticleDao().insert(TestSupport.article("a", "T", "", "Default", 1));
    save("a", "T", "same", ArticleFormat.PlainText);
    long updated = Room.getInstance().getArticleDao().findById("a").getUpdatedAt();
    // Saving the same title, content and format again must leave updatedAt and the snapshot count
    // unchanged.
    save("a", "T", "same", ArticleFormat.PlainText);
    assertEquals(updated, Room.getInstance().getArticleDao().findById("a").getUpdatedAt());
    assertEquals(1, history().count("a"));

    // No article has this id, so the save writes nothing and posts exactly one notification
    // instead.
    save("missing", "T", "text", ArticleFormat.PlainText);
    assertNull(Room.getInstance().getArticleDao().findById("missing"));
    NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(notifications).size());
  }

  @Test public void wordsAreCountedByTheSettings() {
    WriterActivity writer = launch();
    WriterDelegate delegate = writer.getWriterDelegate();
    // The static counter counts each CJK character as a word and each run of Latin letters as one:
    // ab, 中, 文 and cd give 4.
    assertEquals(4, WriterDelegate.Companion.countWords("ab中文cd"));
    assertEquals(3, WriterDelegate.Companion.countWords("one two three"));
    assertEquals(0, delegate.countWords(""));
    // By default the delegate counts one per non-space character: a, b, c, d, e and f give 6,
    // while the space, the newline and the full-width space are skipped.
    assertEquals(6, delegate.countWords("ab cd\n　ef"));
    AppPrefs.shared(writer).edit().putString("word_count_mode", "All").commit();
    // In the All mode every character counts, spaces and the newline included, which gives 9.
    assertEquals(9, delegate.countWords("ab cd\n　ef"));
    AppPrefs.shared(writer).edit().putBoolean("as_a_word_for_a_count", true).commit();
    // With this option on, the delegate counts mixed text the same way as the static counter.
    assertEquals(4, delegate.countWords("ab中文cd"));
  }

  @Test public void editorThatDiffersFromTheSavedArticleFiveTimesShowsTheError() {
    TestScheduler clock = new TestScheduler();
    // The computation scheduler becomes a virtual clock, so the periodic check runs only when the
    // test moves time forward; IO work runs inline on the trampoline.
    RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    WriterActivity writer = launch();
    writer.getContentView().setText("typed but not saved");
    // At 8 seconds the 2-second check has found the mismatch only four times, so no error is shown
    // yet.
    clock.advanceTimeBy(8, TimeUnit.SECONDS);
    // Idling the main looper delivers anything the checks posted to the main thread.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertFalse(errorShownIn(writer));
    // Two more seconds bring the fifth mismatch, at 10 seconds, which shows the error dialog.
    clock.advanceTimeBy(2, TimeUnit.SECONDS);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(errorShownIn(writer));
  }

  /** Writers of earlier tests keep their 2-second checks running, so only this one's dialogs count. */
  private static boolean errorShownIn(WriterActivity writer) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // A dialog that was shown and later dismissed does not count.
      if (ContextUtils.getActivity(dialog.getContext()) == writer && dialog.isShowing()) return true;
    }
    return false;
  }

  @Test public void lowProfileIsAppliedAndKept() {
    TestScheduler clock = new TestScheduler();
    RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    // Set before launch so that the writer applies low profile as it starts.
    AppPrefs.shared(app()).edit().putBoolean("lp", true).commit();
    WriterActivity writer = launch();
    View decor = writer.getWindow().getDecorView();
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
    // The flags are cleared by hand here; the next 2-second tick must set low profile again.
    decor.setSystemUiVisibility(0);
    clock.advanceTimeBy(2, TimeUnit.SECONDS);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
  }

  @Test public void tileOpensTheWriterInANewTask() {
    TileService tile = Robolectric.buildService(MainTileService.class).create().get();
    tile.onClick();
    Intent started = shadowOf(app()).getNextStartedActivity();
    assertEquals(WriterActivity.class.getName(), started.getComponent().getClassName());
    // assertEquals on the whole flag set means no other flag may be present; with CLEAR_TASK the
    // writer starts as the root of a fresh task.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
  }

  @Test public void enterStartsTheParagraphWithTheIndentOnlyWhenItIsOn() {
    WriterActivity writer = launch();
    writer.getContentView().setText("One");
    // Indent is off by default, so Enter adds only the newline.
    writer.getContentView().getText().append("\n");
    assertEquals("One\n", writer.getContentView().getText().toString());
    AppPrefs.shared(writer).edit().putBoolean("indent", true).commit();
    writer.getContentView().getText().append("\n");
    // With indent on, a new line gets the text from DefaultShortcutText appended after the
    // newline.
    assertEquals("One\n\n" + DefaultShortcutText.getText(), writer.getContentView().getText().toString());
  }

  @Test public void actionBarMenuOpensPreviewPapersAndSettings() {
    WriterActivity writer = launch();
    assertTrue(writer.getSupportActionBar().isShowing());
    // Idling first lets work posted during launch run before the toolbar menu is read.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Menu menu = ((Toolbar) writer.findViewById(R.id.action_bar)).getMenu();
    menu.performIdentifierAction(R.id.preview, 0);
    assertEquals(PreviewActivity.class.getName(), shadowOf(writer).getNextStartedActivity().getComponent().getClassName());
    // Preview opens a different activity for each format: plain text goes to PreviewActivity,
    // Markdown to MarkdownPreviewActivity.
    writer.setFormat(ArticleFormat.Markdown);
    menu.performIdentifierAction(R.id.preview, 0);
    assertEquals(MarkdownPreviewActivity.class.getName(), shadowOf(writer).getNextStartedActivity().getComponent().getClassName());
    menu.performIdentifierAction(R.id.papers, 0);
    assertEquals(PapersActivity.class.getName(), shadowOf(writer).getNextStartedActivity().getComponent().getClassName());
    menu.performIdentifierAction(R.id.settings, 0);
    assertEquals(SettingsActivity.class.getName(), shadowOf(writer).getNextStartedActivity().getComponent().getClassName());
  }
}
