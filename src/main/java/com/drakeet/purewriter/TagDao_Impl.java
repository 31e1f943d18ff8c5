/*
 * Writes a License's id and deviceId as one row through DaoSupport's write, replacing any row that
 * conflicts with it.
 */
package com.drakeet.purewriter;

import androidx.room.RoomDatabase;

import com.drakeet.purewriter.data.License;

public final class TagDao_Impl extends DaoSupport implements TagDao {

  public TagDao_Impl(RoomDatabase db) {
    super(db);
  }

  @Override public void saveLicense(License license) {
    write("INSERT OR REPLACE INTO `License` (`id`,`deviceId`) VALUES (?,?)", license.id, license.deviceId);
  }
}
