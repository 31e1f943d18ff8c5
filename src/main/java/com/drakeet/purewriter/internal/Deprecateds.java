/*
 * Reads, and migrates away from, data kept in the app's older layout. That layout is an app-named
 * folder holding History/<page> directories, shortcuts.json, setting.json, license.json and a
 * .migrated marker, plus old backup folders at the external storage root. Paths under the app
 * folder are built from appName and historyDir and resolved through the FileStore from
 * FileStorages. Backup folders are listed straight from the external storage root. Shortcuts are
 * cached statically after the first read. The page index falls back from setting.json to legacy
 * SharedPreferences and is then written back.
 */
package com.drakeet.purewriter.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.Keep;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drakeet.purewriter.FileStorages;
import com.drakeet.purewriter.FileStore;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import timber.log.Timber;
import com.drakeet.purewriter.data.FileArticle;
import com.drakeet.purewriter.data.License;
import com.drakeet.purewriter.data.Shortcut;
import com.drakeet.purewriter.SortOrder;
import com.drakeet.purewriter.FeatureFlags;
import com.drakeet.purewriter.ArticleFactory;
import com.drakeet.purewriter.ContextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Deprecateds {

  private static final String TAG = "Deprecateds";
  /**
   * The folder name for all app data. The backup filters and every store path are derived from it.
   */
  private static final String appName;
  private static final String historyDir;
  /**
   * Filled lazily by getShortcuts; every later call returns this same list, and nothing in this
   * class resets it.
   */
  private static ArrayList<Shortcut> shortcutCache;

  static {
    appName = "PureWriter";
    historyDir = appName + "/History";
  }

  public static String getAppName() {
    return appName;
  }

  public static String getHistoryDir() {
    return historyDir;
  }

  /**
   * Builds a page directory path; for example, page 3 gives "PureWriter/History/3".
   */
  public static String getPageDir(int pageIndex) {
    return historyDir + "/" + pageIndex;
  }


  public static Observable<Integer> migrateOldFilesAsync() {
    return Observable.create((ObservableOnSubscribe<Integer>) Deprecateds::migrateOldFiles);
  }


  /**
   * For each matching root entry that the store also reports by name, removes it from the store
   * and emits the share done so far. With 4 entries, removing the second emits 50. A final 100 is
   * always emitted, even when nothing matched or the listing was null.
   */
  private static void migrateOldFiles(ObservableEmitter<Integer> emitter) {
    FileStore store = FileStorages.getFileStore();
    File[] files = Environment.getExternalStorageDirectory()
        .listFiles(Deprecateds::isOldBackupFile);
    if (null != files && files.length > 0) {
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (store.exists(file.getName())) {
          store.remove(file.getName());
          emitter.onNext((i + 1) * 100 / files.length);
        }
      }
    }
    emitter.onNext(100);
    emitter.onComplete();
  }


  // Matches the app folder and its old backup folders in the external storage root.
  private static boolean isOldBackupFile(File dir, String filename) {
    // Accepts names made of the app name, any one character and "old", such as "PureWriter.old2",
    // as well as the bare app folder name. The replace call ties the pattern to appName.
    return filename.matches("^(PureWriter.old).*".replace("PureWriter", Deprecateds.getAppName()))
        || filename.equals(Deprecateds.getAppName());
  }


  public static Single<String[]> listOldBackupNames() {
    return Single.fromCallable(Deprecateds::listRootEntries);
  }


  private static String[] listRootEntries() {
    String[] names = Environment.getExternalStorageDirectory()
        .list(Deprecateds::isOldBackupName);
    // File.list returns null when the directory can't be read, so that case becomes an empty
    // array.
    if (null == names) {
      return new String[0];
    }
    return names;
  }


  private static boolean isOldBackupName(File dir, String filename) {
    return filename.matches("^(PureWriter.old).*".replace("PureWriter", Deprecateds.getAppName()))
        || filename.equals(Deprecateds.getAppName());
  }

  /**
   * Returns the numeric page directory names under History, ordered by the comparator from
   * sortOption. A missing store or a missing History folder gives an empty list.
   */
  public static List<Integer> listPageIndexes(SortOrder sortOption) {
    FileStore store = FileStorages.getFileStore();
    if (store != null && store.exists(Deprecateds.getHistoryDir())) {
      List<File> pages =
          new ArrayList<>(store.listFiles(Deprecateds.getHistoryDir(), null));
      for (int i = 0; i < pages.size(); i++) {
        // Only the first .nomedia entry is dropped.
        if (Objects.equals(pages.get(i).getName(), ".nomedia")) {
          pages.remove(i);
          break;
        }
      }
      Collections.sort(pages, sortOption.getComparator());
      ArrayList<Integer> result = new ArrayList<>();
      for (int i = 0; i < pages.size(); i++) {
        // Non-numeric names are skipped, so "3", "10" and "notes" yield two indexes.
        try {
          result.add(Integer.parseInt(pages.get(i).getName()));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      return result;
    } else {
      return Collections.emptyList();
    }
  }


  public static List<File> listPageFiles(final int pageIndex) {
    return listFilesIn(Deprecateds.getPageDir(pageIndex));
  }


  private static List<File> listFilesIn(String dir) {
    FileStore store = FileStorages.getFileStore();
    if (store.exists(dir)) {
      try {
        List<File> result = store.listFiles(dir);
        // Sorts by name in descending string order, so "b.txt" comes before "a.txt" and "9" before
        // "10". Any listing or sorting failure is printed and becomes an empty list.
        Collections.sort(result, Deprecateds::compareFilesByNameDesc);
        return result;
      } catch (Throwable e) {
        e.printStackTrace();
        return Collections.emptyList();
      }
    } else {
      return Collections.emptyList();
    }
  }


  private static int compareFilesByNameDesc(File o1, File o2) {
    return o2.getName().compareTo(o1.getName());
  }


  /**
   * Builds the article from the page's first file, or returns an empty article when the page has
   * none.
   */
  public static FileArticle getArticle(final int pageIndex) {
    File file = getFirstPageFile(pageIndex);
    if (file == null) {
      return ArticleFactory.createEmpty();
    }
    return ArticleFactory.create(file);
  }


  /**
   * Returns the file whose name sorts last as a string; for example, "2.txt" wins over "1.txt".
   * Returns null when the folder is missing, empty or unreadable, or when the lookup throws.
   */
  public static File getFirstPageFile(final int pageIndex) {
    FileStore store = FileStorages.getFileStore();
    if (store.exists(getPageDir(pageIndex))) {
      try {
        File dir = store.getFile(getPageDir(pageIndex));
        String[] names = dir.list();
        if (names != null && names.length != 0) {
          Arrays.sort(names, Deprecateds::compareNamesDesc);
          return new File(dir, names[0]);
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
    return null;
  }


  private static int compareNamesDesc(String o1, String o2) {
    return o2.compareTo(o1);
  }


  /**
   * Synchronized so that concurrent first calls load the cache only once. All callers share the
   * returned list.
   */
  public static synchronized ArrayList<Shortcut> getShortcuts() {
    if (shortcutCache == null) {
      FileStore store = FileStorages.getFileStore();
      // A missing file, or any read or parse failure, falls back to defaultShortcuts, and that
      // fallback is cached too.
      if (!store.exists(Deprecateds.getAppName(), "shortcuts.json")) {
        shortcutCache = defaultShortcuts();
        return shortcutCache;
      }
      try {
        String json = store.readText(Deprecateds.getAppName(), "shortcuts.json");
        shortcutCache =
            new Gson().fromJson(json, new TypeToken<ArrayList<Shortcut>>(){}.getType());
        return shortcutCache;
      } catch (Throwable e) {
        e.printStackTrace();
        shortcutCache = defaultShortcuts();
        return shortcutCache;
      }
    }
    return shortcutCache;
  }


  private static ArrayList<Shortcut> defaultShortcuts() {
    ArrayList<Shortcut> shortcuts = new ArrayList<>();
    // When the flag is on, the default is one "「」" snippet with the cursor at offset 1, between
    // the two brackets.
    if (FeatureFlags.INSTANCE.isEnabled()) {
      shortcuts.add(new Shortcut("「」", 1));
    }
    return shortcuts;
  }


  public static License readLicense() {
    FileStore store = FileStorages.getFileStore();
    // Returns null when ensureDir reports false. Read or parse errors are logged with the file
    // name and also return null.
    if (!store.ensureDir(Deprecateds.getAppName(), false)) {
      return null;
    }
    try {
      String json = store.readText(Deprecateds.getAppName(), "license.json");
      return new Gson().fromJson(json, License.class);
    } catch (Throwable throwable) {
      Timber.e(throwable.getMessage() + ": license.json");
    }
    return null;
  }


  public static boolean saveCurrentPageIndex(int pageIndex) {
    FileStore store = FileStorages.getFileStore();
    if (!store.ensureDir(Deprecateds.getAppName(), false)) {
      return false;
    }
    // Read-modify-write: loads the existing setting if there is one, replaces the page index and
    // writes the whole object back. Any failure is printed, reported to Crashlytics and returns
    // false.
    try {
      Gson jsonHelper = new Gson();
      Setting setting;
      if (store.exists(Deprecateds.getAppName(), "setting.json")) {
        setting = jsonHelper.fromJson(
            store.readText(Deprecateds.getAppName(), "setting.json"), Setting.class);
      } else {
        setting = new Setting();
      }
      setting.currentSelectedPageIndex = pageIndex;
      store.writeText(Deprecateds.getAppName(), "setting.json", jsonHelper.toJson(setting));
      return true;
    } catch (Throwable e) {
      e.printStackTrace();
      Crashlytics.logException(e);
      return false;
    }
  }


  public static int getCurrentPageIndex(Context context) {
    FileStore store = FileStorages.getFileStore();
    // Without the app folder or usable storage, the index is 0 and no file is read.
    if (!store.exists(Deprecateds.getAppName())
        || !ContextUtils.isStorageAvailable(context)) {
      return 0;
    }
    // Takes the index from the legacy preferences and saves it to setting.json, so later calls
    // read it from the file.
    if (!store.exists(Deprecateds.getAppName(), "setting.json")) {
      int pageIndex = Deprecateds.PreferencesHolder.getCurrentPageIndex(context);
      Deprecateds.saveCurrentPageIndex(pageIndex);
      return pageIndex;
    }
    try {
      String json = store.readText(Deprecateds.getAppName(), "setting.json");
      Setting setting = new Gson().fromJson(json, Setting.class);
      return setting.currentSelectedPageIndex;
    } catch (Throwable e) {
      e.printStackTrace();
      return 0;
    }
  }


  // Legacy preferences that held the selected page index before setting.json.
  static final class PreferencesHolder {

    public static SharedPreferences getPreferences(Context context) {
      return context.getSharedPreferences("libwriter.so", 0);
    }


    @Deprecated public static int getCurrentPageIndex(Context context) {
      return getPreferences(context)
          .getInt("current_selected_page_index", 0);
    }
  }


  @Keep static class Setting {

    public int currentSelectedPageIndex;

    private Setting() {}
  }


  /**
   * The empty .migrated file in the app folder is the only record that migration ran. markMigrated
   * creates it once, and clearMigratedMarker removes it.
   */
  public static boolean hasMigrated() {
    return FileStorages.getFileStore().exists(Deprecateds.getAppName(), ".migrated");
  }


  public static void markMigrated() {
    FileStore store = FileStorages.getFileStore();
    if (store.exists(Deprecateds.getAppName(), ".migrated")) {
      return;
    }
    try {
      // Only the file's existence matters, so its content is empty. A write failure is reported to
      // Crashlytics, and the method still returns normally.
      store.writeText(Deprecateds.getAppName(), ".migrated", "");
    } catch (Throwable e) {
      Crashlytics.logException(e);
    }
  }

  public static void clearMigratedMarker() {
    FileStore store = FileStorages.getFileStore();
    if (store.exists(Deprecateds.getAppName(), ".migrated")) {
      store.delete(Deprecateds.getAppName(), ".migrated");
    }
  }
}
