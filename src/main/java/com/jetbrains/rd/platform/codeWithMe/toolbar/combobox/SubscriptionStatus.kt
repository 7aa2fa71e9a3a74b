/*
 * The subscription states a status item can hold, from unpaid to host limit exceeded.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

enum class SubscriptionStatus {
  UNPAID,
  AUTHORIZED_TRIAL,
  AUTHORIZED,
  PURCHASE_TERMINATING,
  PURCHASE_TERMINATED,
  CONCURRENT_USER_LIMIT_EXCEEDED,
  HOST_OFFLINE,
  HOST_LIMIT_EXCEEDED,
}
