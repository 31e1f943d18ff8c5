/*
 * Turns a stored file into a FileArticle. JSON that carries content is kept, with its blank fields
 * filled in. Any other text becomes a plain-text article whose content is the whole file. A file
 * that can't be read yields the shared empty article.
 */
package com.drakeet.purewriter;

import com.drakeet.purewriter.data.FileArticle;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the old file-based articles: each history file holds one FileArticle as JSON.
 */
public final class ArticleFactory {

  private static final FileArticle EMPTY = new FileArticle("", "", ArticleFormat.PlainText, 0);

  private ArticleFactory() {
  }

  /** The one shared empty article, so callers may compare with it. */
  public static FileArticle createEmpty() {
    return EMPTY;
  }

  /** A file that is not an article's JSON is read as plain text. */
  public static FileArticle create(File file) {
    String text;
    try {
      text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return EMPTY;
    }
    try {
      FileArticle article = new Gson().fromJson(text, FileArticle.class);
      // Gson may return null for empty text, and JSON without content also falls through to the
      // plain-text case below.
      if (article != null && article.content != null) {
        if (article.title == null) article.title = "";
        if (article.format == null) article.format = ArticleFormat.PlainText;
        // A missing or zero timestamp takes the file's modification time.
        if (article.timestamp == 0) article.timestamp = file.lastModified();
        return article;
      }
    } catch (RuntimeException ignored) {
      // not JSON: the whole file is the content
    }
    return new FileArticle("", text, ArticleFormat.PlainText, file.lastModified());
  }
}
