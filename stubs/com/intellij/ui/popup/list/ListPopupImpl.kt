// Stand-in for the IDE platform's list popup (com.intellij.ui.popup.list): a list in a window, with a header and a footer.
package com.intellij.ui.popup.list

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.event.ListSelectionListener

open class ListPopupImpl(val project: Project, @Suppress("unused") step: ListPopupStep<*>?) : Disposable {
  val list: JList<Any> = JList()
  val content: JComponent = JPanel(BorderLayout()).apply { add(list, BorderLayout.CENTER) }
  protected lateinit var myChild: ListPopupImpl
  private val speedSearch = SpeedSearch()
  private var window: JWindow? = null

  class SpeedSearch {
    private var enabled = true

    fun setEnabled(value: Boolean) {
      enabled = value
    }
  }

  fun getSpeedSearch(): SpeedSearch = speedSearch

  fun setHeaderComponent(c: JComponent) = content.add(c, BorderLayout.NORTH)

  fun setFooterComponent(c: JComponent) = content.add(c, BorderLayout.SOUTH)

  fun addListSelectionListener(listener: ListSelectionListener) = list.addListSelectionListener(listener)

  /**
   * Ignores parentValue and links no parent, while the IDE makes a child popup of parent.
   */
  fun createPopup(parent: ListPopupImpl, step: ListPopupStep<*>, @Suppress("unused") parentValue: Any?): ListPopupImpl =
    ListPopupImpl(parent.project, step)

  // shows the popup at (x, y) on the screen
  fun show(owner: Component, x: Int, y: Int, @Suppress("unused") considerForcedXY: Boolean) {
    // The window goes exactly at (x, y), while the IDE's popups are moved to fit on the screen.
    window = JWindow(SwingUtilities.getWindowAncestor(owner)).apply {
      contentPane.add(content)
      pack()
      setLocation(x, y)
      isVisible = true
    }
  }

  fun show(point: RelativePoint) {
    val onScreen = point.component.locationOnScreen
    show(point.component, onScreen.x + point.point.x, onScreen.y + point.point.y, true)
  }

  fun cancel() {
    window?.dispose()
    window = null
  }

  override fun dispose() = cancel()
}
