/*
 * Constructors for a RecyclerView that all end in the three-argument form, which rejects a null
 * context before RecyclerView's constructor runs.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VerticalRecyclerView extends RecyclerView {
  /**
   * Bit 2 of defaultsMask replaces attributeSet with null and bit 4 replaces defStyleAttr with 0;
   * the marker argument is unused.
   */
  public VerticalRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, DefaultConstructorMarker constructorDefaults) {
    this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
  }

  public VerticalRecyclerView(Context context) {
    // Mask 6 sets both bits, so the attributes become null and the style 0.
    this(context, null, 0, 6, null);
  }

  public VerticalRecyclerView(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0, 4, null);
  }

  public VerticalRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    // The check runs as an argument expression because nothing may come before super.
    super(checkContext(context), attributeSet, defStyleAttr);
  }

  // Checks the context before the super constructor runs
  private static Context checkContext(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return context;
  }
}
