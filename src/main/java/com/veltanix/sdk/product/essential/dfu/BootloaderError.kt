/*
 * Maps the bootloader's numeric error byte to named codes and decides which codes count as
 * success. Decoding goes through fromValue, and isAcceptable treats an already-written page as
 * success alongside NO_ERROR.
 */
package com.veltanix.sdk.product.essential.dfu

/**
 * Bootloader-reported error code. Unrecognized values map to [UNKNOWN].
 *
 * - [NO_ERROR] / [PAGE_ALREADY_WRITTEN] are **not errors** — treat them
 *   as success when deciding "did this frame fail the bootloader?".
 * - Every other case is an error.
 */
enum class BootloaderError(val value: Int) {
    NO_ERROR(0x00),
    PAGE_ALREADY_WRITTEN(0x01),
    WRONG_STATE(0x02),

    /**
     * Codes with 0x40 set cover initialization problems, and codes with 0x80 set cover update,
     * content and control problems.
     */
    INIT_FLASH_ADDRESS_NULL(0x41),
    INIT_BOOTLOADER_VERSION(0x42),
    INIT_FLASH_MEMORY_WRONG_SIZE(0x43),
    INIT_CHUNK_SIZE_TOO_LOW(0x44),

    OVERFLOW_UPDATE_SIZE(0x81),
    WRONG_PAGE_INDEX(0x82),
    CHUNK_SIZE(0x83),
    CONTENT_OVERFLOW(0x84),
    APPLICATION_CRC_NULL(0x85),
    WRONG_SIZE(0x86),
    MEMORY_OVERWRITE(0x87),
    MEMORY_UNALIGNED(0x88),
    MEMORY_FORBIDDEN(0x89),
    CONTROL_WRONG_CRC(0x8A),
    CONTROL_WRONG_SIGNATURE(0x8B),

    /**
     * UNKNOWN is also the fallback for unmatched values, so a real 0xFF reply and an unrecognized
     * one look the same.
     */
    UNKNOWN(0xFF);

    /** True when this code is not an error ([NO_ERROR] or [PAGE_ALREADY_WRITTEN]). */
    fun isAcceptable(): Boolean = when (this) {
        NO_ERROR, PAGE_ALREADY_WRITTEN -> true
        else -> false
    }

    companion object {
        /**
         * Linear search over entries: 0x8A gives CONTROL_WRONG_CRC, and 0x03 gives UNKNOWN.
         */
        fun fromValue(v: Int): BootloaderError = entries.firstOrNull { it.value == v } ?: UNKNOWN
    }
}
