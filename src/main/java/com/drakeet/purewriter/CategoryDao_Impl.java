/*
 * Implements CategoryDao, which declares no methods, so nothing is queried.
 */
package com.drakeet.purewriter;

import androidx.room.RoomDatabase;

public final class CategoryDao_Impl implements CategoryDao {
  public CategoryDao_Impl(RoomDatabase db) {
  }
}
