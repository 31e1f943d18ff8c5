/*
 * Answers ArticleDao with SQL run through DaoSupport. Every write goes through write, so a single
 * write and a batch each happen inside one transaction, and every read maps rows with
 * DaoSupport.article using an empty column prefix. List reads are wrapped in Single.fromCallable,
 * so the query runs only when subscribed, on the subscriber's thread.
 */
package com.drakeet.purewriter;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

public final class ArticleDao_Impl extends DaoSupport implements ArticleDao {

  private static final String INSERT = "INSERT OR REPLACE INTO `Article` (`id`,`title`,`content`,"
      + "`extension`,`updateTime`,`createTime`,`folderId`,`categoryId`,`rank`) VALUES (?,?,?,?,?,?,?,?,?)";

  public ArticleDao_Impl(RoomDatabase db) {
    super(db);
  }

  @Override public Article findById(String id) {
    // LIMIT 1 keeps the cursor to one row; no match gives null.
    return queryFirst("SELECT * FROM Article WHERE id = ? LIMIT 1", c -> article(c, ""), id);
  }

  @Override public Article getPaper(String id) {
    return findById(id);
  }

  @Override public void insert(Article article) {
    write(INSERT, articleArgs(article));
  }

  @Override public void insertArticles(Article... articles) {
    List<Object[]> rows = new ArrayList<>();
    for (Article article : articles) rows.add(articleArgs(article));
    // All rows go in one transaction, so a failing row leaves none of them stored.
    write(INSERT, rows);
  }

  @Override public void update(List<Article> articles) {
    List<Object[]> rows = new ArrayList<>();
    for (Article a : articles) {
      Object[] args = articleArgs(a);
      Object[] row = new Object[args.length];
      // The UPDATE lists id last, so the nine insert arguments shift left by one and the id goes
      // at the end: row[0] to row[7] take title through rank, and row[8] takes the id.
      System.arraycopy(args, 1, row, 0, args.length - 1);
      row[args.length - 1] = a.getId();
      rows.add(row);
    }
    write("UPDATE `Article` SET `title` = ?, `content` = ?, `extension` = ?, `updateTime` = ?, "
        + "`createTime` = ?, `folderId` = ?, `categoryId` = ?, `rank` = ? WHERE `id` = ?", rows);
  }

  private Single<List<Article>> inFolder(String folderId, String order) {
    // Only the fixed ORDER BY strings below are appended to the SQL; the folder id itself is bound
    // as an argument.
    return Single.fromCallable(() -> query("SELECT * FROM Article WHERE folderId = ?" + order,
        c -> article(c, ""), folderId));
  }

  @Override public Single<List<Article>> byCreation(String folderId) {
    return inFolder(folderId, " ORDER BY createTime DESC");
  }

  @Override public Single<List<Article>> byModification(String folderId) {
    return inFolder(folderId, " ORDER BY updateTime DESC");
  }

  @Override public Single<List<Article>> byTitleUp(String folderId) {
    return inFolder(folderId, " ORDER BY title ASC");
  }

  @Override public Single<List<Article>> byTitleDown(String folderId) {
    return inFolder(folderId, " ORDER BY title DESC");
  }

  @Override public Single<List<Article>> byRank(String folderId) {
    return inFolder(folderId, " ORDER BY rank ASC");
  }

  @Override public Single<List<Article>> selectByFolder(String folderId) {
    return inFolder(folderId, "");
  }

  @Override public Single<List<Article>> getAll() {
    return Single.fromCallable(() -> query("SELECT * FROM Article", c -> article(c, "")));
  }

  @Override public void delete(Article article) {
    write("DELETE FROM `Article` WHERE `id` = ?", article.getId());
  }

  @Override public void clear() {
    write("DELETE FROM `Article`");
  }
}
