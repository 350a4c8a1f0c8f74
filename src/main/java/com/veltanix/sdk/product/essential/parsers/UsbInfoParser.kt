/*
 * Decodes the device's USB info reply from fixed byte positions and encodes fixed 8-byte USB
 * commands, so both must keep the device's byte layout.
 */
package com.veltanix.sdk.product.essential.parsers

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * USB info response
 */
fun ByteArray.parseUsbInfo(): UsbInfo {
    val bytes = this
    var offset = 0
    // Each call returns the byte at offset as 0..255 and advances offset. Kotlin evaluates the
    // Color arguments left to right, so bytes 0, 1 and 2 go to it in order.
    fun readByte(): Int = (bytes[offset++].toInt() and 0xFF)

    val color = Color(readByte(), readByte(), readByte())
    // Byte 3 is skipped, hidStatus is byte 4 and the two flags are bytes 5 and 6, so the reply
    // needs at least 7 bytes.
    offset++ // alpha
    val hidStatus = HidStatus.fromValue(readByte())
    val hidEnableEvents = bytes[offset++] != 0.toByte()
    val hidUseOldKey = bytes[offset] != 0.toByte()

    return UsbInfo(
        ledColor = color,
        hidStatus = hidStatus,
        hidEnableEvents = hidEnableEvents,
        hidUseOldKey = hidUseOldKey
    )
}

/**
 * Encode USB command
 */
fun encodeUsbCommand(
    cmd: UsbCmd,
    color: Color? = null,
    boolValue: Boolean? = null
): ByteArray {
    val buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put(cmd.value.toByte())
    buffer.put(0) // reserved[0]
    buffer.put(0) // reserved[1]
    buffer.put(0) // reserved[2]
    
    // Bytes 4..7 hold the payload. When both color and boolValue are given, color wins, and any
    // value above 255 keeps only its low 8 bits.
    when {
        color != null -> {
            buffer.put(color.r.toByte())
            buffer.put(color.g.toByte())
            buffer.put(color.b.toByte())
            buffer.put(0) // a
        }
        boolValue != null -> {
            buffer.put(if (boolValue) 1 else 0)
            buffer.put(0)
            buffer.put(0)
            buffer.put(0)
        }
        else -> {
            buffer.putInt(0)
        }
    }
    return buffer.array()
}
