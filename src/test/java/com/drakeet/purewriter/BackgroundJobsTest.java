/*
 * Tests two background jobs: the automatic WebDAV backup and the one-time migration of old
 * external-storage files into the Room database. For backup, a local WebDavServer fake stands in
 * for the server, and its files map and requests list record what was uploaded or asked. configure
 * points the backup preferences at the fake, and snapshot adds the history row that backup needs
 * before it uploads anything. Started services run only when runStartedServices is called, so each
 * test triggers a job, runs it, then checks the results. tearDown stops the server and clears the
 * static pending flag so no queued backup leaks into the next test.
 */
package com.drakeet.purewriter;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.drakeet.purewriter.data.Shortcut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import io.reactivex.disposables.Disposable;
import me.drakeet.multitype.MultiTypeAdapter;

import static com.drakeet.purewriter.TestSupport.app;
import static com.drakeet.purewriter.TestSupport.idleUntil;
import static com.drakeet.purewriter.TestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

  /**
   * Created by configure. It stays null in tests that never call configure, which is why tearDown
   * checks it before stopping.
   */
  private WebDavServer server;

  @After public void tearDown() {
    if (server != null) server.stop();
    AutoBackupService.setBackupPending(false);
    TestSupport.endBackgroundWork();
  }

  private void configure(String password) throws Exception {
    server = new WebDavServer();
    // commit() writes the preferences synchronously, so the service sees them when it runs. An
    // empty password leaves the settings incomplete.
    AppPrefs.shared(app()).edit().putBoolean("auto_backup", true).putBoolean("webdav", true)
        .putString("webdav_server", server.url()).putString("webdav_username", "u")
        .putString("webdav_password", password).commit();
  }

  private static void snapshot() {
    // One history row at time 1 for article "a" in folder "Default". Without any history row,
    // backup sends nothing.
    CachedArticle cached = new CachedArticle();
    cached.time = 1;
    cached.article = TestSupport.article("a", "T", "text", "Default", 1);
    Room.getInstance().getHistoryDao().insert(cached);
  }

  @Test public void autoBackupUploadsWhenTheWriterStopsAndKeeps25() throws Exception {
    configure("p");
    // Unlike the next test, the collection is marked present here, so the run goes straight to
    // uploading and pruning.
    server.collection = true;
    // i = 0 gives old-100.db dated 1000 ms and i = 25 gives old-125.db dated 26000 ms, so old-100
    // is the oldest. 26 old files plus one new upload make 27, and keeping 25 drops old-100 and
    // old-101 while old-102 stays.
    for (int i = 0; i < 26; i++) server.files.put("/dav/PureWriter/old-" + (100 + i) + ".db", new Date(1000L * (i + 1)));
    snapshot();
    ActivityController<WriterActivity> writer = Robolectric.buildActivity(WriterActivity.class).setup();
    // The backup is queued by marking it pending and then stopping the writer. runStartedServices
    // then runs the queued service.
    AutoBackupService.Companion.markBackupPending();
    writer.pause().stop();
    runStartedServices();
    assertEquals(25, server.files.size());
    assertFalse(server.files.containsKey("/dav/PureWriter/old-100.db"));
    assertFalse(server.files.containsKey("/dav/PureWriter/old-101.db"));
    assertTrue(server.files.containsKey("/dav/PureWriter/old-102.db"));
    // Exactly one file name containing /room- means exactly one fresh upload was added.
    assertEquals(1, server.files.keySet().stream().filter(name -> name.contains("/room-")).count());
  }

  @Test public void backupMakesTheCollectionAndSkipsWithoutHistoryOrCompleteSettings() throws Exception {
    configure("");
    // First pass: a backup is pending, but there is no history row and the password is empty.
    // Nothing is sent and the flag stays set.
    AutoBackupService.Companion.markBackupPending();
    AutoBackupService.Companion.startIfEnabled(app());
    runStartedServices();
    assertTrue(AutoBackupService.isBackupPending());
    assertTrue(server.requests.isEmpty());

    // A history row alone is not enough while the password is still empty. The flag set earlier is
    // still pending, so it is not marked again.
    snapshot();
    AutoBackupService.Companion.startIfEnabled(app());
    runStartedServices();
    assertTrue(server.requests.isEmpty());

    // With the password filled in, the run first probes the collection with PROPFIND. The fake has
    // no collection, so the run creates it with MKCOL and then uploads a single file.
    AppPrefs.shared(app()).edit().putString("webdav_password", "p").commit();
    AutoBackupService.Companion.markBackupPending();
    AutoBackupService.Companion.startIfEnabled(app());
    runStartedServices();
    assertEquals(Arrays.asList("PROPFIND /dav/PureWriter/", "MKCOL /dav/PureWriter/"), server.requests.subList(0, 2));
    assertEquals(1, server.files.size());
  }

  /**
   * Creates the parent directories, writes UTF-8 text and sets the modified time, so the migration
   * sees controlled file times.
   */
  private static File write(File dir, String name, String text, long modified) throws Exception {
    dir.mkdirs();
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    file.setLastModified(modified);
    return file;
  }

  /**
   * Builds the JSON of one old page by plain concatenation. Titles and contents must therefore
   * contain no quotes or backslashes.
   */
  private static String page(String title, String content, long timestamp) {
    return "{\"title\":\"" + title + "\",\"content\":\"" + content + "\",\"format\":\"PlainText\",\"timestamp\":" + timestamp + "}";
  }

  @Test public void grantedPermissionMigratesTheOldFilesOnce() throws Exception {
    // Marks Robolectric's external storage as mounted so the old PureWriter files under it can be
    // reached.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File root = new File(Environment.getExternalStorageDirectory(), "PureWriter");
    File history = new File(root, "History");
    // Folder "0" holds two versions of First, at 1000 and 2000. The later checks require the
    // newest text as the content and both versions as history. Folder "1" is empty and folder "2"
    // holds Second.
    write(new File(history, "0"), "1000", page("First", "old draft", 1000), 1000);
    write(new File(history, "0"), "2000", page("First", "final text", 2000), 2000);
    new File(history, "1").mkdirs();
    write(new File(history, "2"), "3000", page("Second", "other", 3000), 3000);
    // The folder times run in the reverse of their name order. currentSelectedPageIndex 2 must end
    // up as Second's id, as asserted below.
    new File(history, "0").setLastModified(30000);
    new File(history, "1").setLastModified(20000);
    new File(history, "2").setLastModified(10000);
    write(root, "setting.json", "{\"currentSelectedPageIndex\":2}", 1);
    write(root, "license.json", "{\"_id\":\"L1\",\"device_id\":\"D1\"}", 1);
    write(root, "shortcuts.json", "[{\"title\":\"Q\",\"content\":\"「」\",\"cursorIndexStart\":1,\"cursorIndexEnd\":1,\"rank\":3}]", 1);
    write(Environment.getExternalStoragePublicDirectory("PureWriter/TextImages"), "pic.png", "png", 1);
    List<Float> progress = new ArrayList<>();
    // Records every ProgressEvent the migration posts. It is disposed once migration finishes, so
    // later events are not counted.
    Disposable events = RxBus.INSTANCE.toObservable(ProgressEvent.class).subscribe(e -> progress.add(e.getProgress()));

    WriterActivity writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertTrue(Arrays.asList(shadowOf(writer).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(storage)));
    shadowOf(app()).grantPermissions(storage);
    // The grant is made in the shadow first and then delivered by hand with both results granted.
    // The migration is awaited right after this.
    writer.onRequestPermissionsResult(338, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    // Polls, running any started service on each pass, until the .migrated marker file exists.
    idleUntil(() -> {
      runStartedServices();
      return new File(root, ".migrated").exists();
    });
    events.dispose();

    List<Article> articles = Room.getInstance().getArticleDao().getAll().blockingGet();
    Article first = articles.stream().filter(a -> a.getTitle().equals("First")).findFirst().get();
    Article second = articles.stream().filter(a -> a.getTitle().equals("Second")).findFirst().get();
    assertEquals("final text", first.getContent());
    assertEquals(2, Room.getInstance().getHistoryDao().count(first.getId()));
    assertEquals(1, Room.getInstance().getHistoryDao().count(second.getId()));
    assertEquals(second.getId(), SettingsHolder.INSTANCE.getArticleId());
    assertEquals(1, Room.getInstance().getOpenHelper().getReadableDatabase()
        .query("SELECT id FROM License WHERE id = 'L1' AND deviceId = 'D1'").getCount());
    List<Shortcut> shortcuts = Room.getInstance().getShortcutCollector().getAll().blockingFirst();
    assertTrue(shortcuts.stream().anyMatch(s -> "「」".equals(s.content) && s.cursorIndexStart == 1));
    assertTrue(new File(Environment.getExternalStorageDirectory(), Room.PICTURE_DIRECTORY + "/pic.png").exists());
    // Exact float comparison: 2 * 0.98f / 3 is about 0.6533. The events must be 0, 0, that value
    // and then 1, in that order.
    assertEquals(Arrays.asList(0f, 0f, 2 * 0.98f / 3, 1f), progress);
    RecyclerView list = writer.findViewById(R.id.d9);
    // The folder list fills asynchronously, so this waits until both migrated titles appear.
    idleUntil(() -> ((MultiTypeAdapter) list.getAdapter()).getItems().stream()
        .map(item -> ((FolderView.ArticleItem) item).getArticle().getTitle()).collect(Collectors.toList())
        .containsAll(Arrays.asList("First", "Second")));
    // A ProgressDialog was shown on this writer, but none is still showing.
    assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && ContextUtils.getActivity(d.getContext()) == writer));
    assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

    int count = articles.size();
    // A second start finds the marker. It starts no service, and after 300 ms the article count is
    // unchanged.
    MigrationService.INSTANCE.start(app());
    TestSupport.idleFor(300);
    assertNull(shadowOf(app()).getNextStartedService());
    assertEquals(count, Room.getInstance().getArticleDao().getAll().blockingGet().size());
  }
}
