/*
 * Decodes a general status frame from fixed offsets: four header bytes, a text serial at offset 4
 * and a raw four-byte serial at offset 16.
 */
package com.veltanix.sdk.product.essential.parsers

fun ByteArray.parseGeneralStatus(): GeneralStatus {
    val deviceKind  = this[0].toInt() and 0xFF
    val softVersionByte = this[1].toInt() and 0xFF
    val hardVersion = this[2].toInt() and 0xFF
    // The input needs at least 4 bytes. Byte 3 packs appKind in its low nibble and serialSize in
    // its high nibble, so 0x25 gives appKind 5 and serialSize 2.
    val appKindAndSerialSize = this[3].toInt() and 0xFF

    val appKind    = appKindAndSerialSize and 0x0F
    val serialSize = (appKindAndSerialSize shr 4) and 0x0F

    // mwmSerial: 10 bytes at offset 4, stop at first null byte
    var off = 4
    // Clamped to the array end, so a short frame gives a shorter serial; bytes from the first zero
    // onward are dropped, and an empty result becomes null.
    val rawSerial = this.copyOfRange(off, minOf(off + 10, this.size))
    val mwmSerial = rawSerial
        .takeWhile { it != 0.toByte() }
        .toByteArray()
        .decodeToString()
        .ifEmpty { null }
    // Moves to offset 16 and skips bytes 14 and 15; if fewer than 4 bytes remain there,
    // deviceSerial is four zero bytes.
    off += 12

    // deviceSerial: 4 bytes at offset 16
    val deviceSerial = if (off + 4 <= this.size) this.copyOfRange(off, off + 4) else ByteArray(4)

    return GeneralStatus(
        deviceKind = deviceKind,
        softVersion = PhaseVersion.fromByte(softVersionByte),
        hardVersion = hardVersion,
        appKind = appKind,
        serialSize = serialSize,
        mwmSerial = mwmSerial,
        deviceSerial = deviceSerial,
    )
}
