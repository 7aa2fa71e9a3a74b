// Stand-in for the IDE platform's action system (com.intellij.openapi.actionSystem): only the members this project calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import java.awt.Component

abstract class AnAction

abstract class ActionGroup : AnAction()

open class DefaultActionGroup : ActionGroup()

class Presentation {
  private val clientProperties = HashMap<Key<*>, Any?>()

  fun <T> putClientProperty(key: Key<T>, value: T?) {
    // Values are stored but never read back in this stub, while the IDE's Presentation also
    // returns them through getClientProperty.
    clientProperties[key] = value
  }
}

class ActionManager private constructor() {
  // the stand-in host registers no actions
  fun getAction(id: String): AnAction? = null

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
}

object PlatformCoreDataKeys {
  @JvmField
  val CONTEXT_COMPONENT: DataKey<Component> = DataKey("contextComponent")
}
