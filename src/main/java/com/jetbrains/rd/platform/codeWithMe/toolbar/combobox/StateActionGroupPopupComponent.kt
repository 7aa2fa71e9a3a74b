/*
 * Shows an action in the users popup as a plain label holding the action's toString text.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent
import javax.swing.JLabel

// The row of an action in the users popup
object StateActionGroupPopupComponent {
  fun forActionGroup(action: AnAction): JComponent = JLabel(action.toString())
}
