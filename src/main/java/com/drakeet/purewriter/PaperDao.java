/*
 * Returns one stored Article by its id.
 */
package com.drakeet.purewriter;

/**
 * The saved article that the writer compares its editor with.
 */
public interface PaperDao {
  Article getPaper(String id);
}
