// Stand-in for the IDE platform's UI classes (com.intellij.ui): only the members this project calls.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

open class AncestorListenerAdapter : AncestorListener {
  override fun ancestorAdded(event: AncestorEvent?) {}
  override fun ancestorRemoved(event: AncestorEvent?) {}
  override fun ancestorMoved(event: AncestorEvent?) {}
}

object ColorUtil {
  fun toHex(c: Color): String = "%02x%02x%02x".format(c.red, c.green, c.blue)
}

/**
 * One colour for every theme here, while the IDE's JBColor can hold a separate dark-theme colour.
 */
class JBColor(rgb: Int) : Color(rgb) {
  companion object {
    @JvmField
    val red: Color = JBColor(0xFF0000)

    @JvmField
    val orange: Color = JBColor(0xFFC800)

    fun foreground(): Color = UIManager.getColor("Label.foreground") ?: black
  }
}

// A popup that follows a toolbar action's component; the tracker of one component at a time.
abstract class ToolbarActionTracker<T> : Disposable {
  var pointProvider: ((Component, T) -> Point)? = null

  abstract fun wasCreated(): Boolean
  abstract fun canShow(): Boolean
  abstract fun assignTo(presentation: Presentation, pointProvider: (Component, T) -> Point)
  abstract fun hidePopup()
  abstract fun init(component: JComponent, pointProvider: (Component, T) -> Point)
  abstract fun show(component: JComponent, pointProvider: (Component, T) -> Point)
  abstract fun hideOrRepaint(component: JComponent)

  open fun followToolbarComponent(component: JComponent, toolbar: JComponent, pointProvider: (Component, T) -> Point) {
    if (canShow()) init(component, pointProvider)
  }

  open fun unfollowComponent(component: JComponent) = hidePopup()

  companion object {
    @JvmField
    val PRESENTATION_POPUP_KEY: Key<ToolbarActionTracker<*>> = Key("toolbar.tracker.popup")
  }
}
