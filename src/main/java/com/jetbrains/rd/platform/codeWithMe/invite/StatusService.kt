/*
 * Holds a project's subscription status as an observable property, fetched once from the
 * subscription server when the service is created.
 */
package com.jetbrains.rd.platform.codeWithMe.invite

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.license.SubscriptionServer
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.SubscriptionStatus
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.time.Duration

// The session's subscription status, as the subscription server answers it
class StatusService(@Suppress("UNUSED_PARAMETER") project: Project) {
  data class StatusItem(val status: SubscriptionStatus, val timeToLimit: Duration) {
    /**
     * toMinutes truncates, so 10 min 59 s counts as critical, 11 min does not, and the initial
     * zero always does.
     */
    val isCritical: Boolean get() = timeToLimit.toMinutes() <= CRITICAL_MINUTES
  }

  private val status = Property(StatusItem(SubscriptionServer.requestStatus(), Duration.ZERO))

  fun getStatus(): IPropertyView<StatusItem> = status

  fun getCriticalMinutes(): Int = CRITICAL_MINUTES

  companion object {
    private const val CRITICAL_MINUTES = 10

    /**
     * One instance per project, taken from the project's service container.
     */
    fun getInstance(project: Project): StatusService = project.getService(StatusService::class.java)

    fun buy() {
      SubscriptionServer.purchase()
    }
  }
}
