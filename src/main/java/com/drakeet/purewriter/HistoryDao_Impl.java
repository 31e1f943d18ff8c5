/*
 * Reads and writes History rows, each a timestamped copy of an article, through the query and
 * write helpers of DaoSupport. snapshot turns a cursor row into a CachedArticle, and row flattens
 * one back into INSERT's bind arguments, so the two must agree on column order. Both insert paths
 * share that one statement, and migrated records pass id 0 so each becomes a new row.
 */
package com.drakeet.purewriter;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

public final class HistoryDao_Impl extends DaoSupport implements HistoryDao {

  /**
   * nullif(?,0) turns an id of 0 into NULL so the table assigns an id, while a nonzero id replaces
   * any row already holding it because of OR REPLACE.
   */
  private static final String INSERT = "INSERT OR REPLACE INTO `History` (`id`,`createTime`,"
      + "`article_id`,`article_title`,`article_content`,`article_extension`,`article_updateTime`,"
      + "`article_createTime`,`article_folderId`,`article_categoryId`,`article_rank`) "
      + "VALUES (nullif(?,0),?,?,?,?,?,?,?,?,?,?)";

  public HistoryDao_Impl(RoomDatabase db) {
    super(db);
  }

  private static CachedArticle snapshot(Cursor cursor) {
    CachedArticle snapshot = new CachedArticle();
    snapshot.id = number(cursor, "id");
    snapshot.time = number(cursor, "createTime");
    snapshot.article = article(cursor, "article_");
    return snapshot;
  }

  private static Object[] row(long id, long time, Article article) {
    Object[] args = articleArgs(article);
    // id and time fill the first two placeholders, so articleArgs must supply the nine article
    // columns in INSERT's order; the result is an eleven-slot row laid out as id, time, then the
    // article values.
    Object[] row = new Object[args.length + 2];
    row[0] = id;
    row[1] = time;
    System.arraycopy(args, 0, row, 2, args.length);
    return row;
  }

  @Override public CachedArticle findByArticleId(String articleId) {
    // The newest createTime wins, and among snapshots with the same createTime the higher id wins;
    // findOldestByArticleId uses the reverse order of both keys.
    return queryFirst("SELECT * FROM History WHERE article_id = ? ORDER BY createTime DESC, id DESC LIMIT 1",
        HistoryDao_Impl::snapshot, articleId);
  }

  @Override public CachedArticle findOldestByArticleId(String articleId) {
    return queryFirst("SELECT * FROM History WHERE article_id = ? ORDER BY createTime ASC, id ASC LIMIT 1",
        HistoryDao_Impl::snapshot, articleId);
  }

  @Override public void insert(CachedArticle... snapshots) {
    List<Object[]> rows = new ArrayList<>();
    for (CachedArticle snapshot : snapshots) rows.add(row(snapshot.id, snapshot.time, snapshot.article));
    write(INSERT, rows);
  }

  @Override public int count(String articleId) {
    return countRows("SELECT COUNT(*) FROM History WHERE article_id = ?", articleId);
  }

  @Override public int countHistory() {
    return countRows("SELECT COUNT(*) FROM History");
  }

  @Override public void delete(CachedArticle snapshot) {
    write("DELETE FROM `History` WHERE `id` = ?", snapshot.id);
  }

  @Override public void insertHistories(List<HistoryRecord> records) {
    List<Object[]> rows = new ArrayList<>();
    for (HistoryRecord record : records) rows.add(row(0L, record.timestamp, record.article));
    write(INSERT, rows);
  }
}
