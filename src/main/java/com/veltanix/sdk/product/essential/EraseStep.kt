/*
 * Sends the erase command, logs and validates the reply, then blocks the thread so the erase can
 * finish before the next step. The pause comes from the reply's nextMsDelay or a fixed fallback.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.essential.dfu.DfuAttemptLog
import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.essential.dfu.requireValid
import com.veltanix.sdk.product.essential.protocol.DESTINATION_RECEIVER_NRF
import com.veltanix.sdk.product.essential.protocol.DESTINATION_RECEIVER_STM
import com.veltanix.sdk.product.operations.OperationsContext

internal class EraseStep(
    private val executor: EssentialDfuExecutor,
    private val destination: Int,
    private val attemptLog: DfuAttemptLog,
) {
    suspend operator fun invoke(
        receiver: EssentialReceiver,
        context: OperationsContext,
    ): Result<Unit> {
        return executor.sendEraseApplication(destination)
            .mapCatching { status ->
                attemptLog.onErase(status)
                status.requireValid("dfu-erase", true)
                // Example: nextMsDelay 120 sleeps 120 ms for any destination. With nextMsDelay 0,
                // destination 3 sleeps 5000 ms and destination 1 sleeps 300 ms.
                if (status.nextMsDelay > 0) {
                    Thread.sleep(status.nextMsDelay.toLong())
                } else {
                    // Without a delay from the bootloader, wait a fixed time per destination
                    // (none for destination 2).
                    if (destination == DESTINATION_RECEIVER_NRF) {
                        Thread.sleep(RECEIVER_NRF_POST_ERASE_WAIT_MS)
                    } else if (destination != DESTINATION_RECEIVER_STM) {
                        Thread.sleep(300)
                    }
                }
            }
    }
}
