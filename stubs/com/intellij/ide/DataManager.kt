// Stand-in for the IDE platform's DataManager (com.intellij.ide): a component's context holds just that component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import java.awt.Component

class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext =
    DataContext { if (it == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) component else null }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
