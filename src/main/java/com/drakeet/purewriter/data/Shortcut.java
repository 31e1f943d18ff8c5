/*
 * Describes a text snippet with a title, a selection range inside its content, a rank and a
 * deletable flag. The shorter constructors fill in defaults, and every one of them ends in the
 * five-argument constructor.
 */
package com.drakeet.purewriter.data;

import android.support.annotation.Keep;

@Keep
public class Shortcut {

  public int id;
  public String title;
  public String content;
  public int cursorIndexStart;
  public int cursorIndexEnd;
  public int rank;
  public boolean deletable = true;


  public Shortcut(String title, String content, int cursorIndexStart, int cursorIndexEnd,
      int rank) {
    this.title = title;
    this.content = content;
    this.cursorIndexStart = cursorIndexStart;
    this.cursorIndexEnd = cursorIndexEnd;
    this.rank = rank;
  }


  public Shortcut() {
    this("");
  }


  /**
   * Collapses the cursor to the end of content and sets rank to 0. For "ab", both start and end
   * are 2.
   */
  public Shortcut(String title, String content) {
    this(title, content, content.length(), content.length(), 0);
  }


  public Shortcut(String content) {
    this(content, content, content.length(), content.length(), 0);
  }


  public Shortcut(String content, int initialSelectionOffset) {
    this(content, content, initialSelectionOffset, initialSelectionOffset, 0);
  }


  public Shortcut(String title, String content, boolean deletable) {
    this(title, content);
    this.deletable = deletable;
  }


  @Override public String toString() {
    // Prints rank as a 1-based order, so rank 0 shows as "order = 1".
    return "title = " + title + ", "
        + "\ncontent = " + content
        + "\norder = " + (rank + 1) + "\n";
  }
}
