// Stand-in for the IDE platform's MultiMap (com.intellij.util.containers): only the members this project calls.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MultiMap<K : Any, V> private constructor() {
  private val map = ConcurrentHashMap<K, MutableCollection<V>>()

  fun putValue(key: K, value: V) {
    map.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(value)
  }

  // the values of the key, empty when there are none
  fun get(key: K): MutableCollection<V> = map[key] ?: mutableListOf()

  /**
   * An emptied key stays mapped here, while the IDE's MultiMap drops a key with its last value.
   */
  fun remove(key: K, value: V): Boolean = map[key]?.remove(value) ?: false

  companion object {
    @JvmStatic
    fun <K : Any, V> createConcurrent(): MultiMap<K, V> = MultiMap()
  }
}
