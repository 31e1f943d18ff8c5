/*
 * A message that carries one copyable text string and is encoded as JSON bytes through JsonCodec.
 * The byte constructor parses the JSON as Text and takes its text field. Equality requires the
 * exact same class and equal text, and the hash is based on the text alone.
 */
package com.drakeet.purewriter.messaging.type

import android.support.annotation.Keep
import com.drakeet.purewriter.BaseMessage
import com.drakeet.purewriter.CopyableContent
import com.drakeet.purewriter.JsonCodec

@Keep
class LikePureWriter : BaseMessage, CopyableContent {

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
    return text == (other as LikePureWriter).text
  }

  override fun hashCode(): Int = text.hashCode()

  companion object {
    const val TYPE = "LikePureWriter"
  }
}
