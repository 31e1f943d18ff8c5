/*
 * Robolectric tests for the settings screen and the behaviour behind its preferences: text size,
 * the word count options, the Pro purchase state, the removal of obsolete folders, backup and
 * restore, and the About link. open builds a fresh SettingsActivity and finds its fragment, so a
 * test that changes outside state calls open again to make the screen read it. Work that finishes
 * on io threads is awaited with idleUntil, and article saves and backups are pushed through by
 * runStartedServices. tearDown clears the purchase flag and restarts the Rx schedulers, so no
 * state or pending work reaches the next test.
 */
package com.drakeet.purewriter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.drakeet.purewriter.internal.Deprecateds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.drakeet.purewriter.TestSupport.app;
import static com.drakeet.purewriter.TestSupport.idleUntil;
import static com.drakeet.purewriter.TestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private SettingsActivity activity;
  private SettingsFragment fragment;

  @After public void tearDown() {
    // The purchase flag lives outside the activity, so it is cleared after every test to keep
    // later tests unpaid.
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, false);
    TestSupport.endBackgroundWork();
  }

  private void open() {
    activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // The fragment sits in the b3 container; every later preference lookup goes through it, so
    // open must run first.
    fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.b3);
  }

  /**
   * The cast is unchecked, so a wrong type parameter fails only where the result is used.
   */
  private <T extends Preference> T preference(String key) {
    return (T) fragment.findPreference(key);
  }

  @Test public void textSizeChangeIsStoredAndTheWriterFollows() {
    // The writer is built before the settings screen, so the test checks that an open writer
    // follows the change rather than reading the size at start.
    WriterActivity writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    open();
    ListPreference size = preference("content_text_size");
    size.setValue("20");
    assertEquals("20", AppPrefs.shared(app()).getString("content_text_size", null));
    float sp = writer.getContentView().getTextSize() / writer.getResources().getDisplayMetrics().scaledDensity;
    assertEquals(20f, sp, 0.01f);
  }

  @Test public void eightSizesAroundTheDefault() {
    open();
    ListPreference size = preference("content_text_size");
    assertEquals(Arrays.asList("14", "15", "16", "17", "18", "19", "20", "21"),
        Arrays.asList(Arrays.stream(size.getEntryValues()).map(CharSequence::toString).toArray()));
    // Index 2 of the entries lines up with "16" among the values, and only that entry carries the
    // default label.
    assertEquals("16 (default)", size.getEntries()[2].toString());
    assertEquals("16", size.getValue());
  }

  @Test public void wordCountModeIsDisabledWhileEachCjkCharacterIsAWord() {
    open();
    assertTrue(preference("word_count_mode").isEnabled());
    assertEquals("NoSpace", ((ListPreference) preference("word_count_mode")).getValue());
    ((SwitchPreferenceCompat) preference("as_a_word_for_a_count")).setChecked(true);
    assertFalse(preference("word_count_mode").isEnabled());
  }

  @Test public void proStaysUnpaidUnlessBought() {
    open();
    // Clicking buy_pro without a completed purchase must leave both summaries in their unpaid
    // text.
    preference("buy_pro").performClick();
    assertEquals(activity.getString(R.string.buy_pro_summary), preference("buy_pro").getSummary().toString());
    assertEquals(activity.getString(R.string.fo), preference("unlock_pro").getSummary().toString());
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, true);
    // The screen is reopened so the summaries are read again after the purchase flag changed.
    open();
    assertEquals(activity.getString(R.string.bought), preference("buy_pro").getSummary().toString());
    assertEquals(activity.getString(R.string.fn), preference("unlock_pro").getSummary().toString());
  }

  @Test public void obsoleteFoldersAreListedThenDeletedWithProgressAndBackupsStay() {
    // Opening the database for writing first gives the backup something to copy.
    Room.getInstance().getOpenHelper().getWritableDatabase();
    File backup = new BackupStore(app()).createBackup().blockingGet();
    // The new backup must not be counted as an old backup name.
    assertEquals(0, Deprecateds.listOldBackupNames().blockingGet().length);
    File root = Environment.getExternalStorageDirectory();
    assertTrue(new File(root, "PureWriter/History").mkdirs());
    assertTrue(new File(root, "PureWriter.old2").mkdirs());
    // Other is a folder that does not match, used to show that the deletion stays within the
    // obsolete names.
    assertTrue(new File(root, "Other").mkdirs());
    shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open();
    Preference item = preference("delete_obsolete_files");
    // The preference becomes visible only after the folders are found in the background, so the
    // test waits for it.
    idleUntil(item::isVisible);
    item.performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    // The confirmation message fills in asynchronously and must list the .old2 folder by its path
    // under sdcard.
    idleUntil(() -> confirm.findViewById(android.R.id.message) != null
        && ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("sdcard/PureWriter.old2"));
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The item hides again when the deletion has finished, which is the point at which the files
    // can be checked.
    idleUntil(() -> !item.isVisible());
    assertFalse(new File(root, "PureWriter").exists());
    assertFalse(new File(root, "PureWriter.old2").exists());
    assertTrue(new File(root, "Other").exists());
    // Deleting PureWriter and PureWriter.old2 must leave both the unrelated folder and the backup
    // file in place.
    assertTrue(backup.exists());
  }

  @Test public void restoreStartsTheWriterAnewOnTheRestoredDatabase() {
    shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    WriterActivity writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    // The writer creates or loads its article in the background, and its id is needed later to
    // read the row back.
    idleUntil(() -> SettingsHolder.INSTANCE.getArticleId() != null);
    String id = SettingsHolder.INSTANCE.getArticleId();
    writer.getContentView().setText("before the backup");
    // Edits reach the database only through the started saver services, which Robolectric does not
    // run on its own.
    runStartedServices();
    open();
    BackupHelper helper = new BackupHelper(activity);
    helper.backup();
    File backups = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/PureWriter/Backups");
    // The backup is written off the main thread, so the test waits until exactly one file is in
    // the Backups folder.
    idleUntil(() -> backups.list() != null && backups.list().length == 1);
    writer.getContentView().setText("after it");
    runStartedServices();
    helper.restore();
    // The restore dialog lists the backups, and item 0 is the only one there.
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(WriterActivity.class.getName(), started.getComponent().getClassName());
    // The flags must be exactly these two, so the old task is cleared and the writer starts anew
    // on the restored database.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    WriterActivity restarted = Robolectric.buildActivity(WriterActivity.class, started).setup().get();
    // The restarted writer loads the restored content asynchronously; the text saved before the
    // backup must come back.
    idleUntil(() -> "before the backup".equals(restarted.getContentView().getText().toString()));
    runStartedServices();
    // Running the services again must not write the later text back over the restored row.
    assertEquals("before the backup", Room.getInstance().getArticleDao().findById(id).getContent());
  }

  @Test public void aboutAndLicensesOpenTheAboutScreenAndTheLockerHidesWithoutASensor() {
    open();
    // Robolectric has no fingerprint sensor, so the locker preference is expected to be hidden.
    assertFalse(preference("locker").isVisible());
    preference("open_source_licenses").performClick();
    android.content.Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("open_source_licenses", false));
  }
}
