// Stand-in for me.drakeet.multitype's Kotlin helper (its maker's library, not used here).
package me.drakeet.multitype

import kotlin.reflect.KClass

fun <T : Any> MultiTypeAdapter.register(clazz: KClass<out T>, binder: ItemViewBinder<T, *>) {
  register(clazz.java, binder)
}
