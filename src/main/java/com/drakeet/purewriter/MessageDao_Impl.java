/*
 * Satisfies MessageDao, which declares no methods, so nothing here is implemented.
 */
package com.drakeet.purewriter;

import androidx.room.RoomDatabase;

public final class MessageDao_Impl implements MessageDao {
  public MessageDao_Impl(RoomDatabase db) {
  }
}
