/*
 * Keeps chat messages in the UserMessage table through DaoSupport's helpers. Reads are wrapped in
 * Single.fromCallable, so each query runs only when the Single is subscribed, on whichever
 * scheduler the caller picks, while writes run at once on the calling thread. message decodes each
 * row's blob according to its type, and saveMessages encodes it again with toBytes, so every
 * payload class must read back exactly what it writes.
 */
package com.drakeet.purewriter;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.drakeet.purewriter.messaging.type.LikePureWriter;
import com.drakeet.purewriter.messaging.type.NotSupported;
import com.drakeet.purewriter.messaging.type.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Single;

public final class MessageStore_Impl extends DaoSupport implements MessageStore {

  public MessageStore_Impl(RoomDatabase db) {
    super(db);
  }

  /** The payload is read back by its type; an unknown type keeps its bytes as text. */
  private static Message message(Cursor cursor) {
    String type = string(cursor, "type");
    // getColumnIndexOrThrow fails at once if the content column is absent, instead of reading from
    // index -1.
    byte[] bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("content"));
    BaseMessage payload;
    if (Text.TYPE.equals(type)) {
      payload = new Text(bytes);
    } else if (LikePureWriter.TYPE.equals(type)) {
      payload = new LikePureWriter(bytes);
    } else {
      // new String(bytes) uses the platform default charset, so an unknown payload still shows its
      // raw bytes as text.
      payload = new NotSupported(new String(bytes));
    }
    return new Message(string(cursor, "id"), string(cursor, "fromUserId"), type, payload,
        number(cursor, "createdTime"), (int) number(cursor, "shownState"), string(cursor, "extra"));
  }

  /**
   * time is exclusive, so paging from the oldest shown message's createdTime does not fetch that
   * message again; the limit is bound as a parameter as well.
   */
  @Override public Single<List<Message>> getMessagesBefore(int limit, long time) {
    return Single.fromCallable(() -> query("SELECT * FROM UserMessage WHERE createdTime < ? "
        + "ORDER BY createdTime DESC LIMIT ?", MessageStore_Impl::message, time, limit));
  }

  @Override public Single<List<Message>> getMessagesSince(long time) {
    return Single.fromCallable(() -> query("SELECT * FROM UserMessage WHERE createdTime >= ? "
        + "ORDER BY createdTime DESC", MessageStore_Impl::message, time));
  }

  @Override public void markDelivered(List<Message> messages) {
    List<Object[]> rows = new ArrayList<>();
    // Only shownState changes, and each row binds status before id to match the two placeholders
    // in that order.
    for (Message message : messages) rows.add(new Object[] {message.getStatus(), message.getId()});
    write("UPDATE `UserMessage` SET `shownState` = ? WHERE `id` = ?", rows);
  }

  @Override public void saveMessages(List<Message> messages) {
    List<Object[]> rows = new ArrayList<>();
    for (Message m : messages) {
      rows.add(new Object[] {m.getId(), m.getFromUserId(), m.getType(), m.getPayload().toBytes(),
          m.getCreatedTime(), m.getStatus(), m.getExtra()});
    }
    write("INSERT OR REPLACE INTO `UserMessage` (`id`,`fromUserId`,`type`,`content`,`createdTime`,"
        + "`shownState`,`extra`) VALUES (?,?,?,?,?,?,?)", rows);
  }

  @Override public void addMessages(Message... messages) {
    saveMessages(Arrays.asList(messages));
  }

  @Override public void deleteMessages(Message... messages) {
    List<Object[]> rows = new ArrayList<>();
    for (Message message : messages) rows.add(new Object[] {message.getId()});
    write("DELETE FROM `UserMessage` WHERE `id` = ?", rows);
  }
}
