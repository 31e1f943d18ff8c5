/*
 * A message of type "NotSupported" that wraps any object and is encoded to JSON bytes through
 * JsonCodec.
 */
package com.drakeet.purewriter.messaging.type

import android.support.annotation.Keep
import com.drakeet.purewriter.BaseMessage
import com.drakeet.purewriter.JsonCodec

@Keep
class NotSupported constructor(private val o: Any) : BaseMessage("NotSupported") {
  override fun toBytes(): ByteArray = JsonCodec.toJson(this).toByteArray()
}
