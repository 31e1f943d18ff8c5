/*
 * Reads and writes key-value rows of the Setting table through the DaoSupport helpers. findFolder
 * and findArticle are live queries that emit again after any write to the table, while getValue
 * runs one query on the calling thread.
 */
package com.drakeet.purewriter;

import androidx.room.RoomDatabase;

import java.util.List;

import io.reactivex.Flowable;

public final class SettingDao_Impl extends DaoSupport implements SettingDao {

  public SettingDao_Impl(RoomDatabase db) {
    super(db);
  }

  /**
   * Each row becomes a Setting of its key and value columns. The watched table is all of Setting,
   * so a put or remove of any key re-emits every stream built here, not only streams for that key.
   */
  private Flowable<List<Setting>> observeKey(String key) {
    return observe(new String[] {"Setting"}, () -> query("SELECT * FROM Setting WHERE `key` = ?",
        c -> new Setting(string(c, "key"), string(c, "value")), key));
  }

  @Override public Flowable<List<Setting>> findFolder() {
    return observeKey(SettingsHolder.FOLDER_KEY);
  }

  @Override public Flowable<List<Setting>> findArticle() {
    return observeKey(SettingsHolder.ARTICLE_KEY);
  }

  @Override public String getValue(String key) {
    return queryFirst("SELECT value FROM Setting WHERE `key` = ?", c -> c.getString(0), key);
  }

  @Override public void put(Setting setting) {
    write("INSERT OR REPLACE INTO `Setting` (`key`,`value`) VALUES (?,?)", setting.getKey(), setting.getValue());
  }

  @Override public void remove(String key) {
    write("DELETE FROM `Setting` WHERE `key` = ?", key);
  }
}
