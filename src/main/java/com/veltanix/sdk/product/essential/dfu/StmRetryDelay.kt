/*
 * Recovers the USB link after a failed STM DFU update by reopening it, waiting one second and
 * draining bulk input.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.EssentialReceiver
import kotlinx.coroutines.delay

internal suspend fun EssentialReceiver.retryStmDfu() {
    Logger.warn("STM DFU update failed. Re-opening USB connection and retrying...")
    reopenConnection()
    delay(1_000)
    bulkModule.drainIn()
}
