// Stand-in for the IDE platform's Project (com.intellij.openapi.project): one service instance a class, made on first use.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

class Project {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * Needs a Project constructor here; the IDE also makes no-argument services.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) })
}
