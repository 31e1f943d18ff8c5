/*
 * Kotlin row types for the Setting, Folder and UserMessage tables; a Message also tells whether
 * its sender id matches UserIdProvider.userId().
 */
package com.drakeet.purewriter

/** One row of the Setting table. */
data class Setting(val key: String, val value: String)

/** One row of the Folder table. */
data class Folder(
  val id: String,
  val name: String,
  val createdTime: Long,
  val description: String?,
  val rank: Int,
  val deleted: Boolean,
  val deletedTime: Long
)

typealias ChatMessage = Message

/** One row of the UserMessage table; status is its shownState, 1 once delivered. */
class Message(
  val id: String,
  val fromUserId: String,
  val type: String,
  val payload: BaseMessage,
  val createdTime: Long,
  var status: Int,
  val extra: String? = null
) {
  val content: BaseMessage get() = payload

  /**
   * Evaluated on every read, not once at creation.
   */
  val isOutgoing: Boolean get() = fromUserId == UserIdProvider.userId()
}
