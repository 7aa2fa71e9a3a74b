/*
 * Reads messages by key from the messages.CodeWithMePlatformBundle resources and fills their
 * {0}-style placeholders with the given parameters.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMePlatformBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMePlatformBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
