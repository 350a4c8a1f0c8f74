/*
 * Asks the bootloader at the given destination to launch the application, using the shared DFU
 * executor.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.operations.OperationsContext

internal suspend fun EssentialReceiver.launchDfuApplication(
    executor: EssentialDfuExecutor,
    destination: Int,
    context: OperationsContext,
): Result<Unit> {
    // The launch outcome is ignored; this step reports success either way.
    executor.sendLaunchApplication(destination)
    // A DFU sequence built from these steps will therefore never stop at this one.
    return Result.success(Unit)
}
