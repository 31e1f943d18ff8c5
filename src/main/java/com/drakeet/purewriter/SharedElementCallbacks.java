/*
 * Base class whose shared element transition hooks for start, end and name-to-view mapping all do
 * nothing, so a subclass overrides only the ones it needs.
 */
package com.drakeet.purewriter;

import android.view.View;

import java.util.List;
import java.util.Map;

public abstract class SharedElementCallbacks {

  public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements,
      List<View> sharedElementSnapshots) {

  }

  public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements,
      List<View> sharedElementSnapshots) {

  }

  private static int maxSizeBytes = 1024 * 1024;

  public void onSharedElementsMapped(List<String> sharedElementNames, Map<String, View> sharedElements) {

  }
}
