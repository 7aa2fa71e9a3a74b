/*
 * Gives a user's display name. Escaping replaces & before < and >, so the entities it inserts are
 * not escaped again, and "a<b" becomes "a&lt;b".
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object CodeWithMeUsersGroup {
  // the user's name as shown, escaped for HTML where asked
  fun getName(user: RdUserModel, @Suppress("UNUSED_PARAMETER") project: Project?, escapeHtml: Boolean): String =
    if (escapeHtml) user.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") else user.name
}
