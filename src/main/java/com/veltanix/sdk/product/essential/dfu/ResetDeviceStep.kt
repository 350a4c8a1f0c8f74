/*
 * Runs the receiver's reset operation in a fresh OperationsContext and returns its Result
 * unchanged, so failures reach the caller.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.OperationsContext

/** Reset device. */
internal suspend fun resetDeviceStep(receiver: EssentialReceiver): Result<Unit> {
  val op = receiver.resetDeviceOperation()
  val ctx = OperationsContext()
  return op.execute(receiver, ctx)
}
