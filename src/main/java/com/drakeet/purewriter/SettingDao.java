/*
 * Reads the current folder and article settings as Flowables of row lists, and gets, stores or
 * removes single values by key.
 */
package com.drakeet.purewriter;

import java.util.List;

import io.reactivex.Flowable;

public interface SettingDao {
  /** The row of the current folder; empty while the Default folder is current. */
  Flowable<List<Setting>> findFolder();

  /** The row of the current article; empty while there is none. */
  Flowable<List<Setting>> findArticle();

  String getValue(String key);

  void put(Setting setting);

  void remove(String key);
}
