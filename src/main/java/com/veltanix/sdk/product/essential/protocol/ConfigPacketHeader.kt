/*
 * Packs and unpacks an 8-byte little-endian header made of four unsigned 16-bit fields, used for
 * config zone reads and writes. The build helpers fill it from a byte length, and toByteArray and
 * fromByteArray turn it into bytes and back.
 */
package com.veltanix.sdk.product.essential.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Packet for writing/reading config data
 */
data class ConfigPacketHeader(
    val zoneIdentifier: Int,    // 16bits
    val zoneOffset: Int,        // 16bits
    val size: Int,              // 16bits
    val crc: Int                // 16bits, to check integrity
) {
    companion object {
        const val HEADER_SIZE = 8

        fun fromByteArray(data: ByteArray, offset: Int = 0): ConfigPacketHeader {
            // Throws IllegalArgumentException when fewer than 8 bytes follow offset. wrap starts
            // reading at offset itself.
            require(data.size - offset >= HEADER_SIZE) { "Buffer too small for ConfigPacketHeader" }
            val buffer = ByteBuffer.wrap(data, offset, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            // Masking with 0xFFFF keeps each field in 0..65535 rather than a negative short.
            return ConfigPacketHeader(
                zoneIdentifier = buffer.short.toInt() and 0xFFFF,
                zoneOffset = buffer.short.toInt() and 0xFFFF,
                size = buffer.short.toInt() and 0xFFFF,
                crc = buffer.short.toInt() and 0xFFFF
            )
        }

        /**
         * Build a read packet header
         */
        fun buildReadPacket(zoneIdentifier: Int, zoneOffset: Int, dataSizeBytes: Int): ConfigPacketHeader {
            // For example, 16 bytes gives size 4. A remainder of under 4 bytes is not counted, and
            // crc stays 0 for reads.
            return ConfigPacketHeader(
                zoneIdentifier = zoneIdentifier,
                zoneOffset = zoneOffset,
                size = dataSizeBytes / 4, // Size in 32-bit words
                crc = 0
            )
        }

        /**
         * Build a write packet header with data
         */
        fun buildWritePacket(zoneIdentifier: Int, zoneOffset: Int, data: ByteArray): ConfigPacketHeader {
            return ConfigPacketHeader(
                zoneIdentifier = zoneIdentifier,
                zoneOffset = zoneOffset,
                size = data.size / 4, // Size in 32-bit words
                crc = crc16(data)
            )
        }
    }

    fun toByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // toShort keeps only the low 16 bits, so values above 65535 wrap.
        buffer.putShort(zoneIdentifier.toShort())
        buffer.putShort(zoneOffset.toShort())
        buffer.putShort(size.toShort())
        buffer.putShort(crc.toShort())
        return buffer.array()
    }
}
