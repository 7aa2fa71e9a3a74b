/*
 * Checks that the text icon takes its size either from a component's font metrics or from given
 * size functions, and that it paints its text centred within that size.
 */
package com.jetbrains.rd.platform.codeWithMe.control.icons

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.JLabel
import kotlin.math.abs

class TextIconTest {
  private val font = Font(Font.SANS_SERIF, Font.BOLD, 20)

  // paints the icon at (margin, margin) on a white image and checks that its ink is inside the icon's area, about its centre
  private fun assertInkCentred(icon: Icon) {
    // The margin lets ink that spills just outside the icon still be found and counted.
    val margin = 10
    val image = BufferedImage(icon.iconWidth + 2 * margin, icon.iconHeight + 2 * margin, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    icon.paintIcon(null, g, margin, margin)
    g.dispose()

    // Any pixel whose RGB, with alpha masked off, is not pure white counts as ink.
    val ink = (0 until image.width).flatMap { x -> (0 until image.height).map { y -> x to y } }
      .filter { (x, y) -> image.getRGB(x, y) and 0xffffff != 0xffffff }
    assertTrue(ink.isNotEmpty())
    val xs = ink.map { it.first }
    val ys = ink.map { it.second }
    // Ink may start one pixel left of or above the icon's area.
    assertTrue(xs.min() >= margin - 1 && xs.max() <= margin + icon.iconWidth, "$xs")
    assertTrue(ys.min() >= margin - 1 && ys.max() <= margin + icon.iconHeight, "$ys")
    // The ink's bounding box must be centred on the icon's centre within 2 pixels, both
    // horizontally and vertically.
    assertTrue(abs((xs.min() + xs.max()) / 2.0 - (margin + icon.iconWidth / 2.0)) <= 2)
    assertTrue(abs((ys.min() + ys.max()) / 2.0 - (margin + icon.iconHeight / 2.0)) <= 2)
  }

  @Test
  fun `an icon sized by the component's font metrics paints its text centred`() {
    val label = JLabel()
    val icon = TextIcon(label, "Hg", Color.RED) { font }
    val metrics = label.getFontMetrics(font)
    assertEquals(metrics.stringWidth("Hg"), icon.iconWidth)
    assertEquals(metrics.height, icon.iconHeight)
    assertInkCentred(icon)
  }

  @Test
  fun `an icon sized by its functions paints its text centred`() {
    // The width of 60 and height of 40 come from the lambdas.
    val icon = TextIcon({ 60 }, { 40 }, "AB", Color.BLUE) { font }
    assertEquals(60, icon.iconWidth)
    assertEquals(40, icon.iconHeight)
    assertInkCentred(icon)
  }
}
