/*
 * A backup copies the database file under a timestamped name into a directory of the shared
 * storage. The copies are listed newest first. A restore closes the database, overwrites its file
 * with the chosen copy and opens it again. BackupHelper drives both from the settings screen: each
 * action asks StoragePermissions.requestIfNeeded first, a backup runs off the main thread and
 * reports its path, and a restore restarts the writer screen.
 */
package com.drakeet.purewriter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.support.v7.app.AlertDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Copies of the database file in Documents/PureWriter/Backups on the storage, beside the exports. */
class BackupStore(private val context: Context) {

  fun createBackup(): Single<File> = Single.fromCallable {
    val store = FileStorages.getFileStore()
    store.ensureDir(DIR, false)
    // Fixed-width fields from year down to millisecond, with Locale.US digits, make a later
    // backup's name sort after an earlier one's; listBackups relies on that to sort by name.
    val name = "room-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date()) + ".db"
    store.store(context.getDatabasePath(DATABASE), DIR, name)
    store.getFile(DIR, name)
  }

  fun listBackups(): List<File> =
    FileStorages.getFileStore().listFiles(DIR).filter { it.name.endsWith(".db") }.sortedByDescending { it.name }

  /** Puts the backup in place of the database, which is closed and opened again around it. */
  fun restore(backup: File) {
    // Closing first means no open connection is using the file while the copy overwrites it.
    Room.getInstance().close()
    backup.copyTo(context.getDatabasePath(DATABASE), overwrite = true)
    Room.init(context)
  }

  companion object {
    val DIR = Environment.DIRECTORY_DOCUMENTS + "/PureWriter/Backups"
    const val DATABASE = "room.db"
  }
}

/** The backup and restore items of the settings screen. */
class BackupHelper(private val activity: Activity) {

  private val store = BackupStore(activity)

  fun backup() {
    // When requestIfNeeded answers true the call ends here, and only a later call makes the
    // backup.
    if (StoragePermissions.requestIfNeeded(activity)) return
    store.createBackup()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ Toasts.showLong(activity, it.path) }, { ErrorDialogs.show(activity, it.toString()) })
  }

  /**
   * Lists the backups, newest first; the chosen one replaces the database, and the writer starts
   * anew in a cleared task, so no open screen keeps reading or saving the old data.
   */
  fun restore() {
    if (StoragePermissions.requestIfNeeded(activity)) return
    val backups = store.listBackups()
    AlertDialog.Builder(activity)
      .setItems(backups.map { it.name }.toTypedArray()) { _, which ->
        store.restore(backups[which])
        Toasts.showLong(activity, backups[which].name)
        activity.startActivity(Intent(activity, WriterActivity::class.java)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }
}
