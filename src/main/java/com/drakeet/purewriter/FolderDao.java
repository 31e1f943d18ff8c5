/*
 * Writes and reads rows of the Folder table through FolderDao_Impl.
 */
package com.drakeet.purewriter;

import java.util.List;

public interface FolderDao {
  void insertFolders(List<Folder> folders);

  /** The folders that are not deleted, in rank order. */
  List<Folder> getFolders();
}
