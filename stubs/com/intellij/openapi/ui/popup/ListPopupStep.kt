// Stand-in for the IDE platform's ListPopupStep (com.intellij.openapi.ui.popup): a step of a list popup.
package com.intellij.openapi.ui.popup

interface ListPopupStep<T>
