/*
 * Makes a backup file with BackupStore, uploads it to a WebDAV server and trims older remote
 * backups. A caller first marks a backup pending through Companion, and startIfEnabled starts the
 * service only when that flag is set and auto backup is on in Settings. onHandleIntent checks the
 * network and that the history table has rows, then subscribes to createBackup. The subscriber
 * passes the file to backupToWebDav through runBackup. The pending flag is static, so every
 * instance in the process shares it.
 */
package com.drakeet.purewriter;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import java.io.File;
import java.util.List;

import io.reactivex.functions.Consumer;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class AutoBackupService extends IntentService {

  /**
   * Process-wide flag. markBackupPending sets it, onHandleIntent clears it once a backup is
   * requested, and startIfEnabled reads it to decide whether to start the service.
   */
  private static boolean backupPending = false;

  public static final Companion Companion = new Companion(null);
  private final BackupStore backupStore;

  public AutoBackupService() {
    super("AutoBackupService");
    this.backupStore = new BackupStore(this);
  }

  /**
   * Static bridge that lets the anonymous subscriber below reach the private backupToWebDav.
   */
  public static final void runBackup(AutoBackupService service, File it) throws SardineException {
    service.backupToWebDav(it);
  }

  public static final void setBackupPending(boolean value) {
    backupPending = value;
  }

  public static final boolean isBackupPending() {
    return backupPending;
  }

  @Override
  @SuppressLint("CheckResult")
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      if (!ContextUtils.isNetworkAvailable(this)) {
        ErrorDialogs.show(this, R.string.g6);
      } else {
        // An empty history table leaves nothing to back up, so no file is created and the pending
        // flag stays set.
        if (Room.getInstance().getHistoryDao().countHistory() == 0) {
          Timber.tag("AutoBackupService").i("No history, skip auto backup");
        } else {
          backupStore.createBackup().subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws SardineException {
              onBackupCreated((File) o);
            }

            public final void onBackupCreated(File file) throws SardineException {
              Timber.tag("AutoBackupService").i("Auto backup successfully", new Object[0]);
              AutoBackupService.runBackup(AutoBackupService.this, file);
            }
          });
          // The no-network and empty-history paths skip this line, so the flag stays set for a
          // later startIfEnabled call.
          backupPending = false;
        }
      }

    }
  }

  /**
   * Uploads only when WebDAV is enabled and the server URL, username and password are all
   * non-empty. The backups folder is created if it does not exist, and the file is stored there
   * under its own name.
   */
  private final void backupToWebDav(File file) throws SardineException {
    if (WebDavConfig.instance.isEnabled(this)) {
      if (WebDavConfig.instance.getServerUrl().length() > 0
          && WebDavConfig.instance.getUsername().length() > 0
          && WebDavConfig.instance.getPassword().length() > 0) {
        WebDavClient client = new WebDavClient();
        client.setCredentials(WebDavConfig.instance.getUsername(),
            WebDavConfig.instance.getPassword());
        if (!client.exists(WebDavConfig.instance.getBackupsUrl())) {
          client.createDirectory(WebDavConfig.instance.getBackupsUrl());
        }
        client.put(WebDavConfig.instance.getBackupsUrl() + file.getName(), file, "SQLiteDB");
        List<DavResource> resources = client.list(WebDavConfig.instance.getBackupsUrl());
        Intrinsics.checkNotNullExpressionValue(resources, "list(WebDav.backups())");
        List backups = CollectionsKt.toMutableList(resources);
        // Drops the first listed entry, which in a WebDAV listing is the folder itself, so only
        // the backup files are counted.
        backups.remove(0);
        // Keeps the 25 newest backups; the older ones are deleted
        int excessCount = backups.size() - 25;
        // Example: 30 remaining entries give an excessCount of 5, so after sorting with
        // BackupComparator the first five in that order are deleted. With 25 or fewer, nothing is
        // deleted.
        if (excessCount > 0) {
          CollectionsKt.sortWith(backups, new BackupComparator());
          for (int i = 0; i < excessCount; i++) {
            Object backup = backups.get(i);
            Intrinsics.checkNotNullExpressionValue(backup, "resources[i]");
            client.delete(WebDavConfig.instance.backupUrlOf((DavResource) backup));
          }
        }
      } else {
        Timber.i("Incomplete WebDAV configuration");
      }
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Does nothing unless a backup is pending and the auto backup setting is on.
     */
    public final void startIfEnabled(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      if (AutoBackupService.isBackupPending()
          && Settings.INSTANCE.isAutoBackupEnabled(context)) {
        Intent intent = new Intent(context, AutoBackupService.class);
        context.startService(intent);
      }
    }

    public final void markBackupPending() {
      AutoBackupService.setBackupPending(true);
    }
  }
}
