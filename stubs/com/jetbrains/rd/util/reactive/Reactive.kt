// Stand-in for the rd library's reactive primitives (com.jetbrains.rd.util.reactive): only the members this project calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    lifetime.bracket({ handlers.add(handler) }, { handlers.remove(handler) })
  }
}

interface IPropertyView<T> : ISource<T> {
  val value: T
  val change: ISource<T>

  // the current value now, then every change
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handler(value)
    change.advise(lifetime, handler)
  }

  /**
   * Each value is handed the outer lifetime itself here, whereas in the rd library each value gets
   * a nested lifetime that ends when the next value arrives.
   */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = advise(lifetime) { handler(lifetime, it) }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T)
}

class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()
  override val change: ISource<T> get() = changes

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  override fun set(newValue: T) {
    value = newValue
  }
}
