/*
 * Adds one abstract lookup by view id to BaseActivity; each subclass decides how views are found
 * and cached.
 */
package com.drakeet.purewriter;

import android.view.View;

/**
 * A screen that looks its views up through a cache, which subclasses keep.
 */
public abstract class ViewCacheActivity extends BaseActivity {

  public abstract View findCachedViewById(int id);
}
