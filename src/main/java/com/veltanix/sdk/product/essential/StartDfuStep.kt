/*
 * Sends the start command to the destination and succeeds only when the reply status passes
 * validation; the status itself is discarded.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.essential.dfu.requireValid
import com.veltanix.sdk.product.operations.OperationsContext

internal class StartDfuStep(
    private val executor: EssentialDfuExecutor,
    private val destination: Int,
) {
    suspend operator fun invoke(
        receiver: EssentialReceiver,
        context: OperationsContext,
    ): Result<Unit> {
        // A send failure passes through unchanged; a validation exception becomes a failed Result.
        return executor.sendStartDfu(destination)
            .mapCatching { status ->
                status.requireValid("dfu-start")
            }
            .map { }
    }
}
