/*
 * Stores Shortcut rows through the DaoSupport helpers and streams them back in rank order. add
 * wraps one shortcut in a one-element list, so both write paths share collect's single batched
 * statement.
 */
package com.drakeet.purewriter;

import androidx.room.RoomDatabase;

import com.drakeet.purewriter.data.Shortcut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Flowable;

public final class ShortcutCollector_Impl extends DaoSupport implements ShortcutCollector {

  public ShortcutCollector_Impl(RoomDatabase db) {
    super(db);
  }

  @Override public void add(Shortcut shortcut) {
    collect(Collections.singletonList(shortcut));
  }

  @Override public void collect(List<Shortcut> shortcuts) {
    List<Object[]> rows = new ArrayList<>();
    for (Shortcut s : shortcuts) {
      // The value order must match the INSERT column list. deletable goes in as 1 or 0, and getAll
      // reads any nonzero value back as true.
      rows.add(new Object[] {s.id, s.title, s.content, s.cursorIndexStart, s.cursorIndexEnd, s.rank,
          s.deletable ? 1 : 0});
    }
    // nullif(?,0) turns an id of 0 into NULL, so a shortcut that was never stored gets its id from
    // the table. A nonzero id targets that existing row for replacement.
    write("INSERT OR REPLACE INTO `Shortcut` (`id`,`title`,`content`,`cursorIndexStart`,"
        + "`cursorIndexEnd`,`rank`,`deletable`) VALUES (nullif(?,0),?,?,?,?,?,?)", rows);
  }

  @Override public Flowable<List<Shortcut>> getAll() {
    // Rows with equal rank fall back to id order, so the list order stays the same across
    // emissions.
    return observe(new String[] {"Shortcut"}, () -> query("SELECT * FROM Shortcut ORDER BY rank ASC, id ASC", c -> {
      Shortcut shortcut = new Shortcut(string(c, "title"), string(c, "content"),
          (int) number(c, "cursorIndexStart"), (int) number(c, "cursorIndexEnd"), (int) number(c, "rank"));
      shortcut.id = (int) number(c, "id");
      shortcut.deletable = number(c, "deletable") != 0;
      return shortcut;
    }));
  }
}
