/*
 * Builds a new FileStore on each call instead of keeping one, so nothing is cached here.
 */
package com.drakeet.purewriter;

import android.os.Environment;

public final class FileStorages {

  private FileStorages() {
  }

  /** A store over the external storage directory as it is now. */
  public static FileStore getFileStore() {
    return new FileStore(Environment.getExternalStorageDirectory());
  }
}
