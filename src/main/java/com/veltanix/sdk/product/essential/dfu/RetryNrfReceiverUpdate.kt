/*
 * Prepares for another NRF update attempt by logging, reopening the connection, pausing one second
 * and draining bulk input; it performs no retry itself.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.EssentialReceiver
import kotlinx.coroutines.delay

/**
 * On NRF receiver update failure, re-opens the USB connection,
 * waits one second and drains the bulk input before retrying.
 */
internal suspend fun retryNrfReceiverUpdate(receiver: EssentialReceiver) {
  Logger.warn("NRF receiver DFU update failed. " +
      "Re-opening USB connection and retrying...")
  receiver.reopenConnection()
  delay(1000)
  // Draining comes after the pause, so input that arrives during the pause is also discarded.
  receiver.bulkModule.drainIn()
}
