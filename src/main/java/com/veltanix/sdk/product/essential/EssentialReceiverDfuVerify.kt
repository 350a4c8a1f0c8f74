/*
 * Runs the DFU verify-software step for one destination and reports only success or failure to the
 * caller.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.essential.dfu.requireValid
import com.veltanix.sdk.product.operations.OperationsContext

internal suspend fun EssentialReceiver.verifyDfuSoftware(
    executor: EssentialDfuExecutor,
    destination: Int,
    context: OperationsContext,
): Result<Unit> =
    executor.sendVerifySoftware(destination)
        .mapCatching { it.requireValid("dfu-verify") }
        .map { }
