/*
 * Packs and unpacks the 4-byte LibBus header and builds read and write request headers.
 * fromByteArray reverses toByteArray for in-range fields. Values wider than their bit field are
 * masked when packed, so they do not survive a round trip.
 */
package com.veltanix.sdk.product.essential.protocol

/**
 * 4-byte LibBus packet header (LSB first).
 *
 * bits \[3:0] origin, \[7:4] destination
 * bits \[15:8] packet identifier
 * bit  \[16] error, \[23:17] type, \[31:24] size32 (bytes after the header / 4)
 */
data class LibBusHeader(
    val origin: Int,
    val destination: Int,
    val identifier: Int,
    val error: Boolean,
    val type: Int,
    val size32: Int,
) {
    fun toByteArray(): ByteArray {
        // For example, origin 1 and destination 5 give b0 = 0x51.
        val b0 = (origin and 0xF) or ((destination and 0xF) shl 4)
        val b1 = identifier and 0xFF
        // The error flag takes bit 0 and type sits above it, so type 3 without error gives 0x06.
        val b2 = (if (error) 1 else 0) or ((type and 0x7F) shl 1)
        // One byte limits size32 to 255 words, which is 1020 bytes after the header.
        val b3 = size32 and 0xFF
        return byteArrayOf(b0.toByte(), b1.toByte(), b2.toByte(), b3.toByte())
    }

    companion object {
        /**
         * verifyResponseHeader subtracts this from a full response length before converting to
         * 32-bit words.
         */
        const val HEADER_SIZE = 4

        /**
         * Build header for a READ request (origin 1, type 3).
         */
        fun buildReadHeader(destination: Int, identifier: Int, configPacketSize: Int): LibBusHeader =
            LibBusHeader(
                origin = DESTINATION_USB,
                destination = destination,
                identifier = identifier,
                error = false,
                type = PHASE_CONFIG_READ_ID,
                size32 = configPacketSize / 4,
            )

        /**
         * Build header for a WRITE request (origin 1, type 1).
         */
        fun buildWriteHeader(
            destination: Int,
            identifier: Int,
            configPacketSize: Int,
            dataSize: Int,
        ): LibBusHeader =
            LibBusHeader(
                origin = DESTINATION_USB,
                destination = destination,
                identifier = identifier,
                error = false,
                type = PHASE_CONFIG_WRITE_ID,
                size32 = (configPacketSize + dataSize) / 4,
            )

        /**
         * Field order mirrors toByteArray: origin in the low nibble of byte 0, the error flag in
         * bit 0 of byte 2. Throws IllegalArgumentException when fewer than four bytes follow
         * offset.
         */
        fun fromByteArray(data: ByteArray, offset: Int = 0): LibBusHeader {
            require(data.size - offset >= HEADER_SIZE) { "Buffer too small for LibBusHeader" }
            val i0 = data[offset].toInt() and 0xFF
            val i1 = data[offset + 1].toInt() and 0xFF
            val i2 = data[offset + 2].toInt() and 0xFF
            val i3 = data[offset + 3].toInt() and 0xFF
            return LibBusHeader(
                origin = i0 and 0xF,
                destination = (i0 shr 4) and 0xF,
                identifier = i1,
                error = (i2 and 0x1) != 0,
                type = (i2 shr 1) and 0x7F,
                size32 = i3,
            )
        }
    }
}
