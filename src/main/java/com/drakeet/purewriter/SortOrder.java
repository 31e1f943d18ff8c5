/*
 * Gives each article list order a Comparator over files. CREATION_DOWN and MODIFICATION_DOWN both
 * put the newest lastModified first. RANK falls to the default ascending name order, the same as
 * TITLE_UP.
 */
package com.drakeet.purewriter;

import java.io.File;
import java.util.Comparator;

/**
 * The article list orders, saved by name. The comparators order the old page folders alike.
 */
public enum SortOrder {
  CREATION_DOWN, MODIFICATION_DOWN, TITLE_UP, TITLE_DOWN, RANK;

  public Comparator<File> getComparator() {
    switch (this) {
      case CREATION_DOWN:
      case MODIFICATION_DOWN:
        return (a, b) -> Long.compare(b.lastModified(), a.lastModified());
      case TITLE_DOWN:
        return (a, b) -> b.getName().compareTo(a.getName());
      default:
        return (a, b) -> a.getName().compareTo(b.getName());
    }
  }
}
