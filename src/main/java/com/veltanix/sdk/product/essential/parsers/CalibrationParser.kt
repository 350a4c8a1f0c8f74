/*
 * Decodes calibration payloads from raw bytes and encodes calibration commands into bytes. The
 * status and state parsers read fixed byte positions and mask each byte with 0xFF, so each enum's
 * fromValue gets 0..255 and never a negative value. The record parser reads through one
 * little-endian buffer whose position moves forward with every read, so the field order matters.
 */
package com.veltanix.sdk.product.essential.parsers

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.parseCalibrationData(): CalibrationData {
    return CalibrationData(
        calibrationStatus = CalibrationStatus.fromValue(this[0].toInt() and 0xFF),
        progress = Pair(
            CalibrationFailReason.fromValue(this[1].toInt() and 0xFF),
            CalibrationFailReason.fromValue(this[2].toInt() and 0xFF)
        )
    )
}

/**
 * Expects at least 4 bytes: bytes 0 and 1 fill inProgress, and bytes 2 and 3 fill errors.
 */
fun ByteArray.parseCalibrationDataF6(): CalibrationDataF6 {
    return CalibrationDataF6(
        inProgress = Pair(
            ScaleCalibrationState.fromValue(this[0].toInt() and 0xFF),
            ScaleCalibrationState.fromValue(this[1].toInt() and 0xFF)
        ),
        errors = Pair(
            ScaleCalibrationState.fromValue(this[2].toInt() and 0xFF),
            ScaleCalibrationState.fromValue(this[3].toInt() and 0xFF)
        )
    )
}

fun ByteArray.parseCalibrationInfos(): List<CalibrationInfo> {
    val buf = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)

    // Reads four back-to-back 16-byte records (u32, float, float, u32), so the input must hold at
    // least 64 bytes; a shorter array makes a read throw BufferUnderflowException.
    return List(4) {
        CalibrationInfo(
            pairingId = buf.int.toUInt().toLong(),
            averageSpeedRadS = buf.float,
            relativePitchComp = buf.float,
            time = buf.int.toUInt().toLong()
        )
    }
}

/**
 * Encodes a calibration command + timestamp into an 8-byte payload.
 * Wire layout (LE): [cmd: u8][_reserved: 3B][time: u32]
 * `time` is truncated to 32 bits on the wire.
 */
fun encodeCalibrationCommand(
    cmd: CalibrationCmd,
    time: Long
): ByteArray {
    val buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
    buf.put(cmd.value.toByte())
    buf.put(0u.toByte()) // reserved
    buf.put(0u.toByte()) // reserved
    buf.put(0u.toByte()) // reserved
    // For example, a time of 0x1_0000_0005 is sent as 5; parseCalibrationInfos reads such u32
    // fields back as unsigned values.
    buf.putInt(time.toInt())
    return buf.array()
}
