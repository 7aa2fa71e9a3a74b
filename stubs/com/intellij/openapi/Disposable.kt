// Stand-in for the IDE platform's Disposable (com.intellij.openapi).
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
