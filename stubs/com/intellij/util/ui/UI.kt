// Stand-in for the IDE platform's UI utilities (com.intellij.util.ui): only the members this project calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import com.intellij.ui.awt.RelativePoint

object UIUtilities {
  // draws the chars with their baseline at (x, y)
  fun drawChars(c: JComponent?, g: Graphics, data: CharArray, offset: Int, length: Int, x: Float, y: Float) {
    if (g is Graphics2D) g.drawString(String(data, offset, length), x, y)
    else g.drawChars(data, offset, length, x.toInt(), y.toInt())
  }
}

object UIUtil {
  fun getLabelDisabledForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  /**
   * A fixed colour here, while the IDE's error colour follows the theme.
   */
  fun getErrorForeground(): Color = Color(0xC7, 0x22, 0x2D)
}

object JBUI {
  object Borders {
    fun empty(): EmptyBorder = EmptyBorder(0, 0, 0, 0)

    /**
     * Sizes are used as given, while the IDE's JBUI scales them for the display.
     */
    fun empty(topAndBottom: Int, leftAndRight: Int): EmptyBorder =
      EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
  }
}

abstract class PositionTracker<T>(val component: Component?) {
  abstract fun recalculateLocation(popup: T): RelativePoint?

  interface Client<T> {
    fun revalidate()
    fun revalidate(tracker: PositionTracker<T>)
  }
}
