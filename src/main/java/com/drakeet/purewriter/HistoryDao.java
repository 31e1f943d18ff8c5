/*
 * Declares the History table's reads and writes: CachedArticle snapshots looked up and counted by
 * article id, plus a bulk insert of HistoryRecord rows.
 */
package com.drakeet.purewriter;

import java.util.List;

public interface HistoryDao {
  /** The latest snapshot of the article, or null. */
  CachedArticle findByArticleId(String articleId);

  CachedArticle findOldestByArticleId(String articleId);

  /** Inserts snapshots with id 0 as new rows and replaces the others by id. */
  void insert(CachedArticle... snapshots);

  int count(String articleId);

  int countHistory();

  void delete(CachedArticle snapshot);

  void insertHistories(List<HistoryRecord> records);
}
