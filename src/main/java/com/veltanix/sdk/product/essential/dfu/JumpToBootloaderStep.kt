/*
 * Runs the receiver's jump-to-bootloader operation for the given destination in a fresh
 * OperationsContext and returns its Result unchanged, so failures propagate.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.OperationsContext

/** Jump the receiver into its DFU bootloader. */
internal suspend fun jumpToBootloaderStep(
  receiver: EssentialReceiver,
  destination: Int,
): Result<Unit> {
  val op = receiver.jumpToBootloaderOperation(destination)
  val ctx = OperationsContext()
  return op.execute(receiver, ctx)
}
