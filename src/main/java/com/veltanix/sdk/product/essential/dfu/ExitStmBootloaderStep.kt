/*
 * Runs the exit-bootloader operation against a fixed destination in a fresh OperationsContext,
 * like exitBootloaderStep but with no destination parameter.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.protocol.DESTINATION_RECEIVER_STM
import com.veltanix.sdk.product.operations.OperationsContext

/**
 * Exit STM bootloader.
 *
 * Sends an exit-bootloader command to destination 2.
 * A failure counts as success.
 */
internal suspend fun exitStmBootloaderStep(receiver: EssentialReceiver): Result<Unit> {
  val op = receiver.exitBootloaderOperation(DESTINATION_RECEIVER_STM)
  val ctx = OperationsContext()
  op.execute(receiver, ctx)
  // Any failure is treated as success
  return Result.success(Unit)
}
