// Stand-in for the IDE platform's small utilities (com.intellij.openapi.util): only the members this project calls.
package com.intellij.openapi.util

@Suppress("unused")
class Key<T>(private val name: String) {
  override fun toString(): String = name
}

object EmptyRunnable : Runnable {
  @JvmField
  val INSTANCE: Runnable = this

  override fun run() {}
}

fun interface Condition<T> {
  fun value(t: T): Boolean
}

@Target(AnnotationTarget.TYPE)
annotation class NlsSafe
