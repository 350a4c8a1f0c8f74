/*
 * Computes a bitwise CRC-32 over a byte range. No step inverts the register, so a returned value
 * can be passed back as the start value to continue over the next chunk.
 */
package com.veltanix.sdk.product.essential.protocol

/** CRC-32 with the reflected polynomial 0xEDB88320, no final XOR. */
fun crc32(data: ByteArray, initial: Long = 0L): Long {
    return crc32(data, 0, data.size, initial)
}

fun crc32(data: ByteArray, offset: Int, length: Int, initial: Long = 0L): Long {
    // Masking to 32 bits keeps a negative or wider Long start value out of the shifts; an empty
    // range returns this value unchanged.
    var crc = initial and 0xFFFFFFFFL
    for (i in offset until offset + length) {
        crc = crc xor (data[i].toLong() and 0xFF)
        for (j in 0 until 8) {
            crc = if (crc and 1L != 0L) {
                (crc ushr 1) xor 0xEDB88320L
            } else {
                crc ushr 1
            }
        }
    }
    return crc and 0xFFFFFFFFL
}

/** Resume CRC across successive chunks by passing the previous result. */
fun crc32Incremental(data: ByteArray, previousCrc: Long): Long = crc32(data, previousCrc)
