/*
 * Converts remote settings to and from little-endian bytes. The parser reads four 3-byte RGB
 * colors and then two unsigned 32-bit times. The encoder builds a fixed 20-byte command holding
 * the same color block, one time value, the command type, the deck id and padding.
 */
package com.veltanix.sdk.product.essential.parsers

import com.veltanix.sdk.product.essential.DeckId
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Byte array length of an encoded remote settings command
private const val REMOTE_SETTINGS_LENGTH = 20

/**
 * Parse the remote settings from a packed byte array: 4 RGB colors (3 bytes each) followed by
 * the power saving time and the shutdown time as little-endian unsigned 32-bit values.
 */
internal fun ByteArray.parseRemoteSettings(): RemoteSettings {
    // After the loop, offset is 12, where the time fields begin; wrap needs 8 more bytes, so input
    // shorter than 20 bytes throws.
    var offset = 0
    val colors = mutableListOf<Color>()
    repeat(4) {
        val r = this[offset++].toInt() and 0xFF
        val g = this[offset++].toInt() and 0xFF
        val b = this[offset++].toInt() and 0xFF
        colors.add(Color(r, g, b))
    }
    val buffer = ByteBuffer.wrap(this, offset, 8).order(ByteOrder.LITTLE_ENDIAN)
    // Masking with 0xFFFFFFFFL keeps the value unsigned, e.g. bytes FF FF FF FF give 4294967295
    // rather than -1.
    val powerSavingTime = buffer.getInt().toLong() and 0xFFFFFFFFL
    val shutdownTime = buffer.getInt().toLong() and 0xFFFFFFFFL

    return RemoteSettings(colors, powerSavingTime, shutdownTime)
}

/**
 * Encode a remote settings command in an array of [REMOTE_SETTINGS_LENGTH] bytes (little-endian):
 * 4 RGB colors (missing colors are written as black), [timeValue], the [cmdType] value,
 * the [deckId] value and two zero bytes.
 *
 * @param cmdType type of parameter to program
 * @param deckId the deck id to program
 * @param colors the LED colors, only the first 4 are used
 * @param timeValue value used when necessary for [cmdType]
 *
 * @return ByteArray containing 20 bytes used as parameter for command
 */
internal fun encodeRemoteSettingsCommand(
    cmdType: RemoteSettingsCmdType,
    deckId: DeckId,
    colors: List<Color>,
    timeValue: Int = 0
): ByteArray {
    val bytes = ByteBuffer
        .allocate(REMOTE_SETTINGS_LENGTH)
        .order(ByteOrder.LITTLE_ENDIAN)

    // Colors
    repeat(4) { i ->
        val color = colors.getOrElse(i) { Color(0, 0, 0) }
        val r = color.r
        val g = color.g
        val b = color.b

        // toByte keeps only the low 8 bits of each component.
        bytes.put(r.toByte())
        bytes.put(g.toByte())
        bytes.put(b.toByte())
    }
    // Time value
    bytes.putInt(timeValue)
    // Command config
    bytes.put(cmdType.value.toByte())
    bytes.put(deckId.value.toByte())

    // Two trailing zero bytes
    bytes.put(0x00.toByte())
    bytes.put(0x00.toByte())

    // The buffer is filled in order: 12 + 4 + 1 + 1 + 2 = 20 bytes, exactly
    // REMOTE_SETTINGS_LENGTH, so array() returns the whole backing array.
    return bytes.array()
}
