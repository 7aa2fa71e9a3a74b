// Stand-in for the IDE platform's rd glue (com.intellij.openapi.rd): lifetimes that end when the disposable is disposed.
// The stand-in host has no disposer tree, so these lifetimes live until the program ends.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.createLifetime(): Lifetime = defineNestedLifetime()

fun Disposable.defineNestedLifetime(): LifetimeDefinition = LifetimeDefinition()
