/*
 * Recovers the USB link after a failed remote-deck DFU update so that deck can be tried again; the
 * deck only names the warning.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import kotlinx.coroutines.delay

// Reopens the USB connection, waits, then drains pending bulk input before the next attempt.
internal suspend fun EssentialReceiver.retryRemoteDfu(deck: DeckId) {
    Logger.warn("Remote ${deck.name} DFU update failed. Re-opening USB connection and retrying...")
    reopenConnection()
    delay(1_000)
    // Draining comes last so it also clears input that arrived during the reopen and the
    // one-second wait.
    bulkModule.drainIn()
}
