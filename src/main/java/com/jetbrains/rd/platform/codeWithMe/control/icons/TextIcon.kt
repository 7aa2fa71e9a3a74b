/*
 * Draws a string as a Swing icon, centring the glyphs' visual bounds within the icon's width and
 * height. The size comes either from the width and height lambdas or, with the component
 * constructor, from that component's font metrics for the current text and font. With neither
 * source it is 0. Text, colour and font function are mutable, so the size is recomputed on each
 * query.
 */
package com.jetbrains.rd.platform.codeWithMe.control.icons

import com.intellij.util.ui.UIUtilities
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JComponent

class TextIcon : Icon {
  var text: String
  var color: Color?
  var fontFunc: (() -> Font)?
  val component: Component?
  val width: (() -> Int)?
  val height: (() -> Int)?

  constructor(component: Component, text: String, color: Color? = null, fontFunc: (() -> Font)? = null) {
    this.text = text
    this.color = color
    this.fontFunc = fontFunc
    this.component = component
    this.width = null
    this.height = null
  }

  constructor(
    width: () -> Int,
    height: () -> Int,
    text: String,
    color: Color? = null,
    fontFunc: (() -> Font)? = null
  ) {
    this.text = text
    this.color = color
    this.fontFunc = fontFunc
    this.component = null
    this.width = width
    this.height = height
  }

  override fun getIconHeight(): Int {
    height?.invoke()?.let { return it }
    return component?.let {
      val font = fontFunc?.invoke() ?: it.font
      it.getFontMetrics(font)?.height
    } ?: 0
  }

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    // Painting on a copy keeps the font, colour and antialiasing changes off the caller's
    // Graphics, and the copy is disposed at the end.
    val g2d = g.create() as Graphics2D
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    var x = x.toFloat()
    var y = y.toFloat()
    fontFunc?.let { g2d.font = it.invoke() }
    val context = g2d.fontRenderContext
    val gv = g2d.font.createGlyphVector(context, text)
    val bounds = gv.visualBounds
    // center the visual bounds of the text inside the icon area
    x += (iconWidth.toFloat() - bounds.width.toFloat()) / 2 - bounds.x.toFloat()
    // Subtracting bounds.y turns the top-based centring into a baseline: icon height 16, bounds
    // height 10 and bounds.y of -10 give y + 3 + 10 = y + 13.
    y += (iconHeight.toFloat() - bounds.height.toFloat()) / 2 - bounds.y.toFloat()
    color?.let { g2d.color = it }
    UIUtilities.drawChars(c as JComponent?, g2d, text.toCharArray(), 0, text.length, x, y)
    g2d.dispose()
  }

  override fun getIconWidth(): Int {
    // A supplied width lambda overrides the measured string width.
    width?.invoke()?.let { return it }
    return component?.let {
      val font = fontFunc?.invoke() ?: it.font
      it.getFontMetrics(font)?.stringWidth(text)
    } ?: 0
  }
}
