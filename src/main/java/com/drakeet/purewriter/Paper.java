/*
 * Describes a writer background and works out whether a colour is light enough to need dark text.
 * Equality uses only name and resource, so two papers that differ only in dark or canApplyInPlace
 * count as equal and hash alike.
 */
package com.drakeet.purewriter;

import android.content.Context;
import android.graphics.Color;

import java.util.Objects;

/**
 * A background of the writer: a colour code ("#rrggbb"), a picture URL ("http…") or a picture
 * file ("/…"). dark means the paper is light enough to need dark text.
 */
public class Paper {

  public final String name;
  public final String resource;
  public final boolean dark;
  /**
   * False for the empty paper, whose change needs a rebuilt screen.
   */
  public final boolean canApplyInPlace;

  public Paper(String name, String resource, boolean dark, boolean canApplyInPlace) {
    this.name = name;
    this.resource = resource;
    this.dark = dark;
    this.canApplyInPlace = canApplyInPlace;
  }

  public boolean isColor() {
    return resource.startsWith("#");
  }

  public static Paper createDefault(Context context) {
    return fromString("Default", "#ffffff");
  }

  /** No paper: the writer goes back to its theme, which needs a rebuilt screen. */
  public static Paper createEmpty(Context context) {
    return new Paper("Empty", "#00000000", true, false);
  }

  public static Paper fromString(String name, String hex) {
    // parseColor throws IllegalArgumentException on a colour string it cannot read.
    int color = Color.parseColor(hex);
    // Weighted brightness on a 0 to 255 scale: #ffffff gives 255 and counts as light, while
    // #808080 gives 128 and does not, since the cut is at 150.
    double luma = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114;
    return new Paper(name, hex, luma >= 150, true);
  }

  public static Paper fromUrl(String name, String url, boolean dark) {
    return new Paper(name, url, dark, true);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Paper)) return false;
    Paper paper = (Paper) o;
    return Objects.equals(name, paper.name) && Objects.equals(resource, paper.resource);
  }

  @Override public int hashCode() {
    return Objects.hash(name, resource);
  }
}
