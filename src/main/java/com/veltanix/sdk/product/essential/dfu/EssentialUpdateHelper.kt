/*
 * Decides which failed DFU attempts are worth retrying, and maps decks and USB version words to
 * DFU values.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.usb.core.TransferException
import com.veltanix.sdk.usb.core.TransferResult

private const val USB_VERSION_MAJOR_MASK = 0x3F
private const val STM_BOOTLOADER_VERSION_FLAG = 0x8000

/**
 * Returns a predicate that logs every failure under the label before classifying it.
 */
internal fun retryableDfuError(label: String): (Throwable) -> Boolean = { error ->
    Logger.warn("$label DFU attempt failed: ${error.message}")
    isRetryableDfuError(error)
}

/**
 * A null message counts as empty; text matches ignore case, so "crc" or "DFU-CHUNK FAILED" also
 * qualify.
 */
fun isRetryableDfuError(error: Throwable): Boolean {
    val message = error.message.orEmpty()
    return message.contains("CRC", ignoreCase = true) ||
        message.contains("dfu-chunk failed", ignoreCase = true) ||
        error is DfuException ||
        error.isPipeStall()
}

/**
 * Both the pipe error and the overflow result count as a stall.
 */
private fun Throwable.isPipeStall(): Boolean =
    this is TransferException &&
        (transferResult == TransferResult.Failure.ErrorPipe ||
            transferResult == TransferResult.Failure.ErrorOverflow)

// Maps a deck to its DFU destination id.
internal fun DeckId.remoteDestination(): Int =
    when (this) {
        DeckId.A -> 6
        DeckId.B -> 10
    }

// Bootloader USB firmware versions set the 0x8000 flag.
internal val UShort.isBootloaderVersion: Boolean
    get() = (toInt() and 0xFFFF) and STM_BOOTLOADER_VERSION_FLAG != 0
