/*
 * Decodes raw little-endian timecode register bytes into TimecodeRegisters and builds fixed 8-byte
 * command messages that pair a value with a TimecodeCmd code.
 */
package com.veltanix.sdk.product.essential.parsers

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads fields strictly in argument order: thirteen 4-byte floats, four single bytes, then two
 * floats, so 64 bytes are needed and shorter input throws BufferUnderflowException; the speed byte
 * is masked to 0..255 before lookup.
 */
fun ByteArray.parseTimecodeRegisters(): TimecodeRegisters {
    val buf = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    return TimecodeRegisters(
        baseSampleRate = buf.float,
        bufferDuration = buf.float,
        baseFrequencyA = buf.float,
        baseFrequencyB = buf.float,
        frequencyCompA = buf.float,
        frequencyCompB = buf.float,
        basePitchStepA = buf.float,
        basePitchStepB = buf.float,
        baseVinylSpeedRd = buf.float,
        maxCorrectionSmoothness = buf.float,
        minCorrectionSmoothness = buf.float,
        maxCorrectionSpeedSmooth = buf.float,
        correctionAngleDiffSmoothness = buf.float,
        deckUseGainSpeedComp = buf.get() != 0.toByte(),
        deckUsePitchAngleComp = buf.get() != 0.toByte(),
        deckUseFrequencyComp = buf.get() != 0.toByte(),
        baseVinylSpeed = VinylSpeed.fromValue(buf.get().toInt() and 0xFF),
        outputGain = buf.float,
        minSpeedThreshold = buf.float
    )
}

/**
 * Bytes 0-3 hold the float, byte 4 the command code and bytes 5-7 zero padding; SET_OUTPUT_GAIN
 * with 1.0f gives 00 00 80 3F 0C 00 00 00.
 */
fun encodeTimecodeFloatCmd(cmd: TimecodeCmd, value: Float): ByteArray = ByteBuffer.allocate(8)
    .order(ByteOrder.LITTLE_ENDIAN)
    .putFloat(value)
    .put(cmd.value.toByte())
    .put(0x00).put(0x00).put(0x00)
    .array()

/**
 * Same layout as the float command, with the value stored as a little-endian int.
 */
fun encodeTimecodeIntegerCmd(cmd: TimecodeCmd, value: Int): ByteArray = ByteBuffer.allocate(8)
    .order(ByteOrder.LITTLE_ENDIAN)
    .putInt(value)
    .put(cmd.value.toByte())
    .put(0x00).put(0x00).put(0x00)
    .array()
