/*
 * Builds the receiver's auto-pairing operation, runs it in a fresh OperationsContext and returns
 * its Result unchanged, so any failure reaches the caller.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.OperationsContext

/**
 * Auto-pairing.
 *
 * Sends an auto-pairing command to the receiver.
 */
internal suspend fun autoPairingStep(receiver: EssentialReceiver): Result<Unit> {
  val op = receiver.autoPairingOperation()
  val ctx = OperationsContext()
  return op.execute(receiver, ctx)
}
