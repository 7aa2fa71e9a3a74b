/*
 * Builds the users popup header: two buttons that each create a fresh dialog through their factory
 * on every click and show it. The header's lifetime disposes every dialog it opened.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

// The header of the users popup: buttons that open the invite and change-user dialogs, closed with the lifetime
class CWMComboboxHeader(
  @Suppress("UNUSED_PARAMETER") project: Project,
  private val lifetime: Lifetime,
  createInviteDialog: () -> InviteUserDialog,
  createChangeUserDialog: () -> CWMChangeUserDialog,
) {
  val view: JComponent = JPanel().apply {
    add(dialogButton("Invite Users…", createInviteDialog))
    add(dialogButton("Change User…", createChangeUserDialog))
  }

  /**
   * Kotlin function types are covariant in their result, so parameters of type () -> JDialog
   * accept both factories.
   */
  private fun dialogButton(text: String, createDialog: () -> JDialog) = JButton(text).apply {
    addActionListener {
      val dialog = createDialog()
      // Each click registers one more disposal. Closing a dialog only hides it by default, so
      // disposal waits for the lifetime's end.
      lifetime.onTermination { dialog.dispose() }
      dialog.isVisible = true
    }
  }
}

@Suppress("UNUSED_PARAMETER")
class InviteUserDialog(project: Project) : JDialog(null as Frame?, "Invite Users")

@Suppress("UNUSED_PARAMETER")
class CWMChangeUserDialog(project: Project, dataContext: DataContext, autoSelection: Boolean) : JDialog(null as Frame?, "Change User")
