/*
 * Holds private timing constants for receiver flash updates and a helper that keeps a string only
 * when it is a digit-only MWM serial.
 */
package com.veltanix.sdk.product.essential

/** Settle delay after saving registers. */
private const val SAVE_REGISTERS_SETTLE_DELAY_MS: Long = 2_000

/** Wait after the flash erase before the first write_page. */
private const val RECEIVER_NRF_POST_ERASE_WAIT_MS: Long = 5_000L

/** Inter-frame gap between write_page chunks. */
private const val RECEIVER_NRF_CHUNK_PACING_MS: Long = 6L

/**
 * Returns the trimmed value when it looks like an MWM serial
 * (8-12 digits after trimming whitespace), otherwise null.
 */
internal fun String?.validMwmSerialOrNull(): String? {
    val s = this?.trim() ?: return null
    // Example: " 123456789 " trims to nine digits and is returned, while "1234567" (seven) or
    // "12345678A" gives null.
    return s.takeIf { it.length in 8..12 && it.all { c -> c.isDigit() } }
}
