package com.jetbrains.rd.platform.codeWithMe.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

// A light colour of the user's own, the same for the same name
val RdUserModel.backgroundColor: Color
  get() = Color.getHSBColor((name.hashCode() and 0xff) / 256f, 0.25f, 0.95f)
