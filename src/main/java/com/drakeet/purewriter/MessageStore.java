/*
 * Reads pages of user messages as Singles and saves, updates or deletes them in batches;
 * MessageStore_Impl backs it with the UserMessage table.
 */
package com.drakeet.purewriter;

import java.util.List;

import io.reactivex.Single;

public interface MessageStore {
  /** At most limit messages older than time, newest first. */
  Single<List<Message>> getMessagesBefore(int limit, long time);

  /** The messages from time on, newest first. */
  Single<List<Message>> getMessagesSince(long time);

  void markDelivered(List<Message> messages);

  void saveMessages(List<Message> messages);

  void addMessages(Message... messages);

  void deleteMessages(Message... messages);
}
