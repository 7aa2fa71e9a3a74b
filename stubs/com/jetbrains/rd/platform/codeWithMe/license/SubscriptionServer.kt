// Stand-in for the subscription server: it always answers that nothing is paid, and takes no purchase.
package com.jetbrains.rd.platform.codeWithMe.license

import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.SubscriptionStatus

object SubscriptionServer {
  fun requestStatus(): SubscriptionStatus = SubscriptionStatus.UNPAID

  // refused: returns whether the purchase went through
  fun purchase(): Boolean = false
}
