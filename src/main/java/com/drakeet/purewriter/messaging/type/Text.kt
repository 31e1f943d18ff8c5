/*
 * A message that carries a copyable string, encodes itself as JSON bytes through JsonCodec, and
 * rebuilds itself from such bytes. Equality compares the runtime class exactly, so an instance of
 * a subclass never equals a Text with the same text.
 */
package com.drakeet.purewriter.messaging.type

import android.support.annotation.Keep
import com.drakeet.purewriter.BaseMessage
import com.drakeet.purewriter.CopyableContent
import com.drakeet.purewriter.JsonCodec

@Keep
open class Text : BaseMessage, CopyableContent {

  var text = ""

  constructor() : super(TYPE)

  constructor(text: String) : super(TYPE) {
    this.text = text
  }

  override fun toBytes(): ByteArray = JsonCodec.toJson(this).toByteArray()

  constructor(data: ByteArray) : super(TYPE) {
    text = JsonCodec.fromJson(String(data), Text::class).text
  }

  override fun toCopy(): CharSequence = text

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val text1 = other as Text
    return text == text1.text
  }

  override fun hashCode(): Int = text.hashCode()

  companion object {
    const val TYPE = "Text"
  }
}
