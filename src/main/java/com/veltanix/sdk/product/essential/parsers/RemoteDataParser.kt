/*
 * Decodes little-endian remote payloads: motion samples in two format versions, and single-byte
 * status fields split by bit masks.
 */
package com.veltanix.sdk.product.essential.parsers

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.parseRemoteDataV5(): RemoteData {
    // Needs at least 16 bytes; a raw time of -1 becomes 4294967295.
    val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    // Time is an unsigned 32-bit integer
    return RemoteData(buffer.float, buffer.float, buffer.float, buffer.int.toLong().and(0xffffffffL))
}

// Time is sent as a float in this format version
fun ByteArray.parseRemoteDataV4(): RemoteData {
    val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    // The float time is truncated toward zero, so 12.9 becomes 12.
    return RemoteData(buffer.float, buffer.float, buffer.float, buffer.float.toLong())
}

fun ByteArray.parseRemoteRadioDataV6(): RemoteRadioData {
    val rssi = this[0].toInt().and(0xff)
    val performance = this[1].toInt().and(0xff)
    // The top bit of the second byte is a flag, the lower seven bits the value
    val found = performance.and(0x80) != 0
    return RemoteRadioData(rssi, performance.and(0x7f), found)
}

fun ByteArray.parseRemoteCalibrationOffsetV6(): RemoteCalibrationOffset {
    val byte = this[0].toInt().and(0xff)
    // Example: 0x35 gives scale state 5, offset running and active running set, and reset not
    // done; bit 0x80 is ignored.
    val scaleState = byte.and(0x0F)
    val offsetRunning = byte.and(0x10) != 0
    val offsetActiveRunning = byte.and(0x20) != 0
    val sensorResetDone = byte.and(0x40) != 0
    return RemoteCalibrationOffset(scaleState, offsetRunning, offsetActiveRunning, sensorResetDone)
}
