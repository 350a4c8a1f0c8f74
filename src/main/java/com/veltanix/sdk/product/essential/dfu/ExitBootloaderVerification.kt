/*
 * Fetches general status for a destination in a fresh OperationsContext and passes only if appKind
 * reports the application.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.protocol.APP_KIND_APP
import com.veltanix.sdk.product.operations.OperationsContext

/**
 * Verify that the receiver exited the bootloader.
 *
 * Re-fetches GeneralStatus and checks appKind=2 (application).
 */
internal suspend fun exitBootloaderVerification(
  receiver: EssentialReceiver, destination: Int, label: String
): Result<Unit> {
  val op = receiver.fetchGeneralStatusOperation(destination)
  val ctx = OperationsContext()
  return op.execute(receiver, ctx)
    .mapCatching { status ->
      check(status.appKind == APP_KIND_APP) {
        "$label did not exit bootloader. Expected appKind=2, got ${status.appKind}"
      }
    }
}
