/*
 * Waits for the device to reappear in a fresh OperationsContext and returns the operation's Result
 * unchanged.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.UsbProductImpl
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.OperationsContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Wait for USB remount.
 *
 * Waits up to 6 seconds for the device to appear again.
 */
internal suspend fun waitForRemountStep(receiver: EssentialReceiver): Result<Unit> {
  // The operation is built from UsbProductImpl, not from the receiver; the receiver is only
  // supplied when execute runs.
  val op = UsbProductImpl.waitForRemountOperation(6.toDuration(DurationUnit.SECONDS))
  val ctx = OperationsContext()
  return op.execute(receiver, ctx)
}
