// Stand-in for the IDE platform's Logger (com.intellij.openapi.diagnostic), writing to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = log.isLoggable(Level.FINER)

  fun trace(message: String) = log.finer(message)

  fun info(message: String) = log.info(message)

  fun warn(message: String, t: Throwable? = null) = log.log(Level.WARNING, message, t)

  fun error(message: String, t: Throwable? = null) = log.log(Level.SEVERE, message, t)

  companion object {
    // The category here is the bare class name, whereas the platform's Logger prefixes it with
    // '#'.
    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}
