/*
 * The text formats an article is saved in: plain text or Markdown.
 */
package com.drakeet.purewriter;

/**
 * Stored by name in Article.extension and parcelled by ordinal, so the order stays.
 */
public enum ArticleFormat {
  PlainText, Markdown
}
