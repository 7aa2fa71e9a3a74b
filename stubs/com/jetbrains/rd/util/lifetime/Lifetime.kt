// Stand-in for the rd library's lifetimes (com.jetbrains.rd.util.lifetime): only the members this project calls.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime internal constructor() {
  @Volatile
  internal var alive = true
  internal val terminationActions = CopyOnWriteArrayList<() -> Unit>()

  // runs opening now and terminating when the lifetime ends; nothing while it is already over
  fun bracket(opening: () -> Unit, terminating: () -> Unit) {
    if (!alive) return
    opening()
    onTermination(terminating)
  }
}

class LifetimeDefinition : Lifetime() {
  // ends the lifetime, running its termination actions in reverse order
  fun terminate() {
    if (!alive) return
    alive = false
    terminationActions.reversed().forEach { it() }
    terminationActions.clear()
  }
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive

fun Lifetime.onTermination(action: () -> Unit) {
  if (alive) terminationActions.add(action) else action()
}
