/*
 * Holds one article's fields in memory for the database layer and the editor. id, createTime and
 * categoryId keep their constructed values, while the others have setters. The masked constructor
 * fills in defaults, and the two shorter constructors pick their defaults by passing a fixed mask
 * to it.
 */
package com.drakeet.purewriter;

/**
 * One row of the Article table. History rows embed a copy of it under the "article_" prefix.
 */
public class Article {

  private String id;
  private String title;
  private String content;
  private ArticleFormat extension;
  private long updateTime;
  private long createTime;
  private String folderId;
  private String categoryId;
  private int rank;

  public Article(String id, String title, String content, ArticleFormat extension,
      long updateTime, long createTime, String folderId, String categoryId, int rank) {
    this.id = id;
    this.title = title;
    this.content = content;
    this.extension = extension;
    this.updateTime = updateTime;
    this.createTime = createTime;
    this.folderId = folderId;
    this.categoryId = categoryId;
    this.rank = rank;
  }

  /**
   * Each set bit of mask, from bit 4 (updateTime) to bit 8 (rank), replaces that argument with
   * its default: now for both times, the "Default" folder, no category and rank 0.
   */
  public Article(String id, String title, String content, ArticleFormat extension,
      long updateTime, long createTime, String folderId, String categoryId, int rank,
      int mask, Object unused) {
    // Worked example: mask 448 is 256 + 128 + 64, so rank becomes 0, categoryId null and folderId
    // "Default" while both times are kept; mask 496 adds 32 and 16, so both times also become now.
    this(id, title, content, extension,
        (mask & 16) != 0 ? System.currentTimeMillis() : updateTime,
        (mask & 32) != 0 ? System.currentTimeMillis() : createTime,
        (mask & 64) != 0 ? "Default" : folderId,
        (mask & 128) != 0 ? null : categoryId,
        (mask & 256) != 0 ? 0 : rank);
  }

  public Article(String id, String title, String content, ArticleFormat extension,
      long updateTime, long createTime) {
    // Mask 448 keeps the given times; folder, category and rank take their defaults, whatever null
    // and 0 are passed here.
    this(id, title, content, extension, updateTime, createTime, null, null, 0, 448, null);
  }

  public Article(String id, String title, String content, ArticleFormat extension) {
    // Mask 496 also replaces both times, each with its own clock read, so updateTime and
    // createTime can differ by a millisecond.
    this(id, title, content, extension, 0L, 0L, null, null, 0, 496, null);
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  /** The saved text that the writer compares its editor with. */
  public String getText() {
    // Returns the same field as getContent, so setContent changes both.
    return content;
  }

  public ArticleFormat getExtension() {
    return extension;
  }

  public void setExtension(ArticleFormat extension) {
    this.extension = extension;
  }

  public long getUpdatedAt() {
    return updateTime;
  }

  public void setUpdatedTime(long updateTime) {
    this.updateTime = updateTime;
  }

  public long getCreatedAt() {
    return createTime;
  }

  public String getFolderId() {
    return folderId;
  }

  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  public String getCategoryId() {
    return categoryId;
  }

  public int getRank() {
    return rank;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }
}
