/*
 * Keeps a project's current user and session flag as observable properties, starting with no user
 * and the session off.
 */
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

// The users of the project's session: this one (none before a session starts) and whether a session is on
class UserManager(@Suppress("UNUSED_PARAMETER") project: Project) {
  val me: IProperty<RdUserModel?> = Property(null)
  val sessionEnabled: IProperty<Boolean> = Property(false)

  companion object {
    // The project's single instance, taken from its service container.
    fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
  }
}

/**
 * isHost reads the model's host flag.
 */
val RdUserModel.isHost: Boolean get() = host
