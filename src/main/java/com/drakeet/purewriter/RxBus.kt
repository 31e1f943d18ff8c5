/*
 * Passes events between parts of the app through one shared subject; an event posted before a
 * subscription is not replayed to it.
 */
package com.drakeet.purewriter

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlin.reflect.KClass

/** The app's event bus: every posted event goes to the subscribers of its class. */
object RxBus {
  /**
   * toSerialized lets several threads post at once without breaking the subject's ordering rules.
   */
  private val bus = PublishSubject.create<Any>().toSerialized()

  fun post(event: Any) = bus.onNext(event)

  fun <T : Any> toObservable(type: Class<T>): Observable<T> = bus.ofType(type)

  fun <T : Any> flowable(type: KClass<T>): Flowable<T> =
    toObservable(type.java).toFlowable(BackpressureStrategy.BUFFER)
}

class WordCountEvent
class TextSizeEvent
class LanguageEvent
class TitleAlignEvent
class ProPurchasedEvent
class ActionBridgeEvent
class ProgressEvent(val progress: Float)
class PaperSelectedEvent(val paper: Paper)
class ShortcutsEvent(val position: Int)
