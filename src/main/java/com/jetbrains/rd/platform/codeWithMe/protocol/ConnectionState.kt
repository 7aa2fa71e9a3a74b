/*
 * The states of a connection; only FAULTED carries data, its error.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

sealed class ConnectionState {
  object NOT_CONNECTED : ConnectionState()
  object CONNECTED : ConnectionState()
  object CLOSED : ConnectionState()
  object DECLINED : ConnectionState()
  class FAULTED(val error: Throwable) : ConnectionState()

  /**
   * Prints the class name, so FAULTED is shown without its error.
   */
  override fun toString(): String = javaClass.simpleName
}
