/*
 * A plain holder with public fields that HistoryDao reads and writes.
 */
package com.drakeet.purewriter;

/**
 * One history snapshot of an article (table History). An id of 0 inserts a new row.
 */
public class CachedArticle {

  public long id;
  public long time;
  public Article article;
}
