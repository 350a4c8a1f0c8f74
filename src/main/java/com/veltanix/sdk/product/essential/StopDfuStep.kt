/*
 * Opens a new attempt in the attempt log, then sends the stop command and fails the Result when
 * the reply status does not pass validation.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.essential.dfu.DfuAttemptLog
import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.essential.dfu.requireValid
import com.veltanix.sdk.product.operations.OperationsContext

internal class StopDfuStep(
    private val attemptLog: DfuAttemptLog,
    private val executor: EssentialDfuExecutor,
    private val destination: Int,
) {
    suspend operator fun invoke(
        receiver: EssentialReceiver,
        context: OperationsContext,
    ): Result<Unit> {

        attemptLog.startAttempt()

        // mapCatching turns an exception from requireValid into a failure, and the final map drops
        // the status so the result is Result<Unit>.
        return executor.sendStopDfu(destination)
            .mapCatching { status ->
                status.requireValid("dfu-stop", true)
            }
            .map { }
    }
}
