/*
 * Stores and lists Folder rows through DaoSupport, with all inserts in one transaction.
 */
package com.drakeet.purewriter;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

public final class FolderDao_Impl extends DaoSupport implements FolderDao {

  public FolderDao_Impl(RoomDatabase db) {
    super(db);
  }

  @Override public void insertFolders(List<Folder> folders) {
    List<Object[]> rows = new ArrayList<>();
    for (Folder f : folders) {
      // deleted is stored as 1 or 0 and read back as number != 0.
      rows.add(new Object[] {f.getId(), f.getName(), f.getCreatedTime(), f.getDescription(), f.getRank(),
          f.getDeleted() ? 1 : 0, f.getDeletedTime()});
    }
    // A row with an existing id replaces it.
    write("INSERT OR REPLACE INTO `Folder` (`id`,`name`,`createdTime`,`description`,`rank`,"
        + "`deleted`,`deletedTime`) VALUES (?,?,?,?,?,?,?)", rows);
  }

  @Override public List<Folder> getFolders() {
    // Folders with equal rank keep creation order: two rank-0 folders made one after another list
    // oldest first.
    return query("SELECT * FROM Folder WHERE deleted = 0 ORDER BY rank ASC, createdTime ASC",
        c -> new Folder(string(c, "id"), string(c, "name"), number(c, "createdTime"),
            string(c, "description"), (int) number(c, "rank"), number(c, "deleted") != 0,
            number(c, "deletedTime")));
  }
}
