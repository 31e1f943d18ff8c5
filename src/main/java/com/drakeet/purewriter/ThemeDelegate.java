/*
 * Holds two flags and applies them to a host's window when attach runs. The setters alone change
 * nothing on screen, so they must come before attach; bind does this in order for the transparent
 * flag.
 */
package com.drakeet.purewriter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

/**
 * Styles a host's window: a transparent status bar, a dark background in night mode.
 */
public class ThemeDelegate {

  private boolean transparent;
  private boolean nightMode;

  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
  }

  public void setNightMode(boolean nightMode) {
    this.nightMode = nightMode;
  }

  public void attach(ThemeHost host) {
    // The host must be an Activity, or the cast throws ClassCastException.
    Activity activity = (Activity) host;
    // A false flag leaves the window untouched, so attaching again with a flag off does not undo
    // an earlier attach.
    if (transparent) {
      activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    if (nightMode) {
      activity.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(activity, R.color.eo));
    }
  }

  public void bind(ThemeHost host, boolean transparent) {
    setTransparent(transparent);
    attach(host);
  }
}
