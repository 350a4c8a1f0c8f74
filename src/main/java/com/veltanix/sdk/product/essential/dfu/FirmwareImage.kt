/*
 * Accepts an image only when a chip's header holds a 16-byte 0xAA block, a 16-byte 0xBB block, a
 * matching little-endian size and a version byte.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Parses the header of an unsigned Phase firmware image.
data class FirmwareImage(
    val chip: FirmwareChip,
    val version: PhaseVersion,
    val applicationSize: Int,
) {
    companion object {
        private const val SIZE_OFFSET = 32
        private const val VERSION_OFFSET = 40
        private const val TOKEN_PLACEHOLDER: Byte = 0xAA.toByte()
        private const val SALT_PLACEHOLDER: Byte = 0xBB.toByte()
        private const val PLACEHOLDER_SIZE = 16 // each placeholder block is 16 bytes

        /**
         * Chips are tried in declaration order, STM32 before NRF52, and the first header that
         * validates wins.
         */
        fun parse(data: ByteArray): Result<FirmwareImage> =
            FirmwareChip.entries.firstNotNullOfOrNull { parseHeader(data, it) }?.let { Result.success(it) }
                ?: Result.failure(DfuException("Not an unsigned Phase Essential firmware image (no STM32 or NRF52 header found)"))

        private fun parseHeader(data: ByteArray, chip: FirmwareChip): FirmwareImage? {
            val offset = chip.headerOffset
            // At least offset + 41 bytes are needed to reach the version byte, so STM32 needs 497
            // or more.
            if (data.size <= offset + VERSION_OFFSET) return null

            if (!isFilledWith(data, TOKEN_PLACEHOLDER, offset)) return null
            if (!isFilledWith(data, SALT_PLACEHOLDER, offset + PLACEHOLDER_SIZE)) return null

            val applicationSize = ByteBuffer.wrap(data, offset + SIZE_OFFSET, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt()
            // The stored size must count from the version byte to the end: a 1,000-byte STM32
            // image stores 504.
            if (applicationSize != data.size - (offset + VERSION_OFFSET)) return null

            // Masking keeps the version in 0..255.
            return FirmwareImage(chip, PhaseVersion.fromByte(data[offset + VERSION_OFFSET].toInt() and 0xFF), applicationSize)
        }

        private fun isFilledWith(bytes: ByteArray, value: Byte, from: Int): Boolean =
            (from until from + PLACEHOLDER_SIZE).all { bytes[it] == value }
    }
}
