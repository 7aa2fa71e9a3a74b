/*
 * Panes that show the following state expose one view, built on createPane's panel.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

// A small pane that tells the state of following
interface StatePane {
  val view: JComponent

  companion object {
    /**
     * Left-aligned, with 4-pixel horizontal gaps, and opaque.
     */
    fun createPane(): JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { isOpaque = true }
  }
}
