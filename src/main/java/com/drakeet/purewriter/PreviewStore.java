/*
 * Holds a preview's title and content in a map that the sender fills and the preview activity
 * reads back by key.
 */
package com.drakeet.purewriter;

import java.util.HashMap;

/**
 * What a preview shows ("title" and "content"), handed over before its activity starts.
 */
public class PreviewStore {

  public static final Companion companion = new Companion();

  private final HashMap<String, Object> values = new HashMap<>();

  public Object get(String key) {
    // An unknown key gives null.
    return values.get(key);
  }

  public void put(String key, String value) {
    values.put(key, value);
  }

  public static final class Companion {
    private Companion() {
    }

    public PreviewStore create() {
      return new PreviewStore();
    }
  }
}
