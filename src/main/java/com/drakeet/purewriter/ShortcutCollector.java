/*
 * The store of the shortcut bar's entries: add and collect write shortcuts, and getAll streams
 * them back.
 */
package com.drakeet.purewriter;

import com.drakeet.purewriter.data.Shortcut;

import java.util.List;

import io.reactivex.Flowable;

public interface ShortcutCollector {
  void add(Shortcut shortcut);

  void collect(List<Shortcut> shortcuts);

  /** All shortcuts in rank order, again after every change of the table. */
  Flowable<List<Shortcut>> getAll();
}
