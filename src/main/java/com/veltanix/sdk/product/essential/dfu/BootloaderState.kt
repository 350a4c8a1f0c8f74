/*
 * Names the bootloader's DFU state bytes, which run in update order through start, erase, page
 * writes, verify and launch.
 */
package com.veltanix.sdk.product.essential.dfu

/**
 * Bootloader states reported in [BootloaderStatus.state].
 */
enum class BootloaderState(val value: Int) {
    /**
     * fromValue also returns IDLE for any unknown byte, so 0x07 reads as IDLE.
     */
    IDLE(0x00),
    WAITING_START_DFU(0x01),
    WAITING_ERASE_IMAGE_APPLICATION(0x02),
    WAITING_WRITE_PAGE(0x03),
    WAITING_VERIFY_SOFTWARE(0x04),
    WAITING_LAUNCH_APPLICATION(0x05);

    companion object {
        /**
         * Maps the wire byte to a state, returning [IDLE] for anything
         * we don't recognize.
         */
        fun fromValue(v: Int): BootloaderState = entries.firstOrNull { it.value == v } ?: IDLE
    }
}
