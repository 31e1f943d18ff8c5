/*
 * Makes random UUID strings, callable from Java as IdGenerator.randomId().
 */
@file:JvmName("IdGenerator")

package com.drakeet.purewriter

import java.util.UUID

fun randomId(): String = UUID.randomUUID().toString()
