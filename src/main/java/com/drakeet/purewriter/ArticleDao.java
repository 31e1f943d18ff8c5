/*
 * Declares the Article table's reads and writes; the lists come as Single values, while the other
 * methods run at once on the calling thread.
 */
package com.drakeet.purewriter;

import java.util.List;

import io.reactivex.Single;

public interface ArticleDao extends PaperDao {
  Article findById(String id);

  /** Inserts or replaces the row with the same id. */
  void insert(Article article);

  void insertArticles(Article... articles);

  void update(List<Article> articles);

  /**
   * byCreation and byModification put the newest first; byRank puts the lowest rank first.
   */
  Single<List<Article>> byCreation(String folderId);

  Single<List<Article>> byModification(String folderId);

  Single<List<Article>> byTitleUp(String folderId);

  Single<List<Article>> byTitleDown(String folderId);

  Single<List<Article>> byRank(String folderId);

  Single<List<Article>> selectByFolder(String folderId);

  Single<List<Article>> getAll();

  void delete(Article article);

  void clear();
}
