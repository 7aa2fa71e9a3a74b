// Stand-in for the IDE platform's RelativePoint (com.intellij.ui.awt): a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val component: Component, val point: Point)
