/*
 * The DAO implementations extend this class and reach the database only through it. Every write
 * call collects its argument rows into a list, so a batch becomes one transaction. The Article
 * helpers read and bind the nine columns in one fixed order, which the article statements rely on.
 */
package com.drakeet.purewriter;

import android.database.Cursor;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

/**
 * Shared plumbing of the hand-written DAOs: queries with bound arguments, writes inside a Room
 * transaction (so the invalidation tracker sees them), and flowables that query again whenever
 * one of their tables changes.
 */
abstract class DaoSupport {

  interface RowMapper<T> {
    T map(Cursor cursor);
  }

  protected final RoomDatabase db;

  DaoSupport(RoomDatabase db) {
    this.db = db;
  }

  protected <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) {
    // try-with-resources closes the cursor even when the mapper throws.
    try (Cursor cursor = db.query(sql, args)) {
      List<T> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        result.add(mapper.map(cursor));
      }
      return result;
    }
  }

  protected <T> T queryFirst(String sql, RowMapper<T> mapper, Object... args) {
    List<T> rows = query(sql, mapper, args);
    // Every row is mapped before the first is taken, so callers limit the SQL to one row.
    return rows.isEmpty() ? null : rows.get(0);
  }

  protected int countRows(String sql, Object... args) {
    try (Cursor cursor = db.query(sql, args)) {
      // Reads the first column of the first row; no row gives 0.
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    }
  }

  /** Runs each row of args through the statement, all in one transaction. */
  protected void write(String sql, List<Object[]> rows) {
    SupportSQLiteDatabase database = db.getOpenHelper().getWritableDatabase();
    db.beginTransaction();
    try {
      for (Object[] args : rows) {
        database.execSQL(sql, args);
      }
      // Marked successful only after every row ran; a throw skips this, and endTransaction then
      // rolls the whole batch back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  protected void write(String sql, Object... args) {
    // One row of arguments, possibly empty, makes a single statement run in its own transaction.
    List<Object[]> rows = new ArrayList<>();
    rows.add(args);
    write(sql, rows);
  }

  protected <T> Flowable<T> observe(String[] tables, Callable<T> query) {
    return Flowable.create(emitter -> {
      InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tables) {
        @Override public void onInvalidated(Set<String> changed) {
          if (!emitter.isCancelled()) {
            try {
              emitter.onNext(query.call());
            } catch (Exception e) {
              emitter.onError(e);
            }
          }
        }
      };
      // The observer is added before the first query, so a change made while that query runs still
      // brings a later emission.
      db.getInvalidationTracker().addObserver(observer);
      emitter.setCancellable(() -> db.getInvalidationTracker().removeObserver(observer));
      // The current result is sent at once, and LATEST keeps only the newest pending result for a
      // slow subscriber.
      emitter.onNext(query.call());
    }, BackpressureStrategy.LATEST);
  }

  static String string(Cursor cursor, String column) {
    int index = cursor.getColumnIndexOrThrow(column);
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  static long number(Cursor cursor, String column) {
    return cursor.getLong(cursor.getColumnIndexOrThrow(column));
  }

  /** Reads an Article from columns named with the given prefix ("" or "article_"). */
  static Article article(Cursor cursor, String prefix) {
    String extension = string(cursor, prefix + "extension");
    String folderId = string(cursor, prefix + "folderId");
    // A NULL extension reads as PlainText and a NULL folderId as "Default"; an unknown extension
    // name makes valueOf throw.
    return new Article(string(cursor, prefix + "id"), string(cursor, prefix + "title"),
        string(cursor, prefix + "content"),
        extension == null ? ArticleFormat.PlainText : ArticleFormat.valueOf(extension),
        number(cursor, prefix + "updateTime"), number(cursor, prefix + "createTime"),
        folderId == null ? "Default" : folderId, string(cursor, prefix + "categoryId"),
        (int) number(cursor, prefix + "rank"));
  }

  static Object[] articleArgs(Article a) {
    return new Object[] {a.getId(), a.getTitle(), a.getContent(), a.getExtension().name(),
        a.getUpdatedAt(), a.getCreatedAt(), a.getFolderId(), a.getCategoryId(), a.getRank()};
  }
}
