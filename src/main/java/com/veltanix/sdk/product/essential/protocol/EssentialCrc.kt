/*
 * Computes a 16-bit CRC over a whole array, one byte at a time, keeping the register within 16
 * bits.
 */
package com.veltanix.sdk.product.essential.protocol

/**
 * CRC-16 computed bytewise: for each byte the register bytes are swapped and the byte is
 * XORed in, then the value is folded with shifted copies of itself.
 * No final XOR is applied, so a previous result can be passed as [initial] to resume.
 */
fun crc16(data: ByteArray, initial: Int = 0xFFFF): Int {
    var crc = initial and 0xFFFF
    for (byte in data) {
        val b = byte.toInt() and 0xFF
        val crcH = (crc shr 8) and 0xFF
        // The two halves are swapped, so 0x1234 becomes 0x3412, before the byte is XORed into the
        // low half.
        val crcL = crc shl 8 and 0xFFFF
        crc = crcH or crcL
        crc = crc xor b
        crc = crc xor ((crc and 0xFF) shr 4)
        // Shifting left by 12 and masking moves the low nibble into the top nibble and drops the
        // rest.
        crc = crc xor ((crc shl 8 shl 4) and 0xFFFF)
        crc = crc xor (((crc and 0xFF) shl 4 shl 1) and 0xFFFF)
    }
    return crc and 0xFFFF
}
