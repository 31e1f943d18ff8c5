/*
 * Its timestamp becomes the row's createTime when insertHistories writes it.
 */
package com.drakeet.purewriter;

/**
 * A history snapshot migrated from the old files; stored as a new History row.
 */
public class HistoryRecord {

  public Article article;
  public long timestamp;
}
