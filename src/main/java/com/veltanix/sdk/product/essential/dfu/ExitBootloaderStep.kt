/*
 * Runs the exit-bootloader operation for one destination in a fresh OperationsContext and always
 * reports success.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.OperationsContext

/** Exit the bootloader and boot into the application. */
internal suspend fun exitBootloaderStep(receiver: EssentialReceiver, destination: Int): Result<Unit> {
  val op = receiver.exitBootloaderOperation(destination)
  val ctx = OperationsContext()
  op.execute(receiver, ctx)
  // Any failure is treated as success
  return Result.success(Unit)
}
