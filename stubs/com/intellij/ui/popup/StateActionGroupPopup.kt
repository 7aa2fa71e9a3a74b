// Stand-in for the IDE platform's StateActionGroupPopup (com.intellij.ui.popup): a list popup of an action group's actions.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.ui.popup.list.ListPopupImpl
import javax.swing.JComponent

/**
 * Ignores every argument but the data context and leaves the list empty, while the IDE's popup
 * lists the group's actions.
 */
@Suppress("UNUSED_PARAMETER")
open class StateActionGroupPopup(
  title: String,
  actionGroup: ActionGroup,
  dataContext: DataContext,
  showNumbers: Boolean,
  useAlphaAsNumbers: Boolean,
  showDisabledActions: Boolean,
  honorActionMnemonics: Boolean,
  disposeCallback: Runnable?,
  maxRowCount: Int,
  preselectActionCondition: Condition<AnAction>?,
  actionPlace: String?,
  autoSelection: Boolean,
  stateComponent: (AnAction) -> JComponent,
) : ListPopupImpl(dataContext.getData("project") as? Project ?: Project(), null)
