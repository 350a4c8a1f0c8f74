/*
 * Builds and parses the fixed little-endian packets of a DFU exchange with a bootloader. Status
 * notifications decode into BootloaderStatus, either strictly from 12 bytes or leniently from
 * shorter ones with defaults for missing fields. requireValid then gates each step by throwing
 * DfuException. Outgoing operation, characteristics and chunk packets are each written into a
 * fresh ByteBuffer whose backing array is returned, with unused header bytes left zero.
 */
package com.veltanix.sdk.product.essential.dfu

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fixed-size payload for every DFU chunk packet.
 */
internal const val DFU_CHUNK_SIZE = 64

/**
 * Validate that a [BootloaderStatus] represents an acceptable state
 * before proceeding to the next DFU step.
 *
 * @param stage  Human-readable label for error reporting.
 * @param acceptWrongState If true, [BootloaderError.WRONG_STATE] is treated as acceptable.
 * @param requireCrc If true, the status must also have a valid CRC flag.
 * @param requireSignature If true, the status must also have a valid signature flag.
 * @return The validated status for chaining.
 * @throws DfuException if the status does not meet the required criteria.
 */
internal fun BootloaderStatus.requireValid(
    stage: String,
    acceptWrongState: Boolean = false,
    requireCrc: Boolean = false,
    requireSignature: Boolean = false,
): BootloaderStatus {
    // An error passes if isAcceptable accepts it, or, only when the caller opts in, if it is
    // exactly WRONG_STATE. The CRC and signature flags are checked afterwards and only on request,
    // so an error failure is always reported before any flag failure.
    val errorOk = error.isAcceptable() ||
        (acceptWrongState && error == BootloaderError.WRONG_STATE)
    if (!errorOk) {
        throw DfuException("$stage failed: $this")
    }
    if (requireCrc && !crcIsValid) {
        throw DfuException("$stage failed: invalid CRC ($this)")
    }
    if (requireSignature && !signatureIsValid) {
        throw DfuException("$stage failed: invalid signature ($this)")
    }
    // Returning the receiver lets a parse and its validation chain in one expression.
    return this
}

/**
 * Parse a [BootloaderStatus] from a little-endian byte buffer at the given offset.
 * Expects at least 12 bytes starting at [offset].
 *
 * @throws IllegalArgumentException if the buffer is too small.
 */
internal fun ByteArray.parseBootloaderStatus(offset: Int = 0): BootloaderStatus {
    // The message hex-dumps the whole array, not just the bytes from offset, so a short
    // notification can be inspected as received.
    require(size >= offset + 12) {
        val raw = joinToString(" ") { "%02X".format(it) }
        "Buffer too small for BootloaderStatus: size=$size, offset=$offset, need ${offset + 12}. Raw: $raw"
    }
    // Layout: byte 0 error, 1 state, 2-3 pages written, 4 CRC flag, 5 signature flag, 6-7
    // next delay in ms, 8-11 step-by-step CRC. The masks turn signed reads into unsigned values,
    // so byte 0xFF gives 255 rather than -1.
    val buffer = ByteBuffer.wrap(this, offset, 12).order(ByteOrder.LITTLE_ENDIAN)
    return BootloaderStatus(
        error = BootloaderError.fromValue(buffer.get().toInt() and 0xFF),
        state = BootloaderState.fromValue(buffer.get().toInt() and 0xFF),
        nbPageWritten = buffer.short.toInt() and 0xFFFF,
        crcIsValid = buffer.get().toInt() != 0,
        signatureIsValid = buffer.get().toInt() != 0,
        nextMsDelay = buffer.short.toInt() and 0xFFFF,
        crcStepByStep = buffer.int.toLong() and 0xFFFFFFFFL,
    )
}

/**
 * Parse a [BootloaderStatus] from a flexible little-endian byte buffer at the given offset.
 * Handles partial notifications by defaulting missing fields.
 */
internal fun ByteArray.parseBootloaderStatusFlexible(offset: Int = 0): BootloaderStatus {
    val available = size - offset
    // Input of 12 or more bytes goes to the strict parser, so both parsers give identical results
    // for it.
    if (available >= 12) {
        return parseBootloaderStatus(offset)
    }
    val buffer = ByteBuffer.wrap(this, offset, available).order(ByteOrder.LITTLE_ENDIAN)
    val error = if (available >= 1) BootloaderError.fromValue(buffer.get().toInt() and 0xFF) else BootloaderError.NO_ERROR
    val state = if (available >= 2) BootloaderState.fromValue(buffer.get().toInt() and 0xFF) else BootloaderState.IDLE
    // Each field is read only when all of its bytes are present, in layout order. A 3-byte buffer
    // therefore yields error and state but nbPageWritten 0, because the count's second byte is
    // missing.
    val nbPageWritten = if (available >= 4) buffer.short.toInt() and 0xFFFF else 0
    val crcIsValid = if (available >= 5) buffer.get().toInt() != 0 else false
    val signatureIsValid = if (available >= 6) buffer.get().toInt() != 0 else false
    val nextMsDelay = if (available >= 8) buffer.short.toInt() and 0xFFFF else 0
    val crcStepByStep = if (available >= 12) buffer.int.toLong() and 0xFFFFFFFFL else 0L
    return BootloaderStatus(
        error = error,
        state = state,
        nbPageWritten = nbPageWritten,
        crcIsValid = crcIsValid,
        signatureIsValid = signatureIsValid,
        nextMsDelay = nextMsDelay,
        crcStepByStep = crcStepByStep,
    )
}

/**
 * Encode the 4-byte operation-type packet.
 *
 * @param operation The DFU operation type.
 * @param pageId    The page ID to associate with the operation (default 0).
 * @return A 4-byte little-endian [ByteArray].
 */
internal fun encodeDfuOperation(operation: DfuOperationType, pageId: Int = 0): ByteArray {
    val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    // Bytes 0-1 hold the low 16 bits of pageId, byte 2 the low byte of the operation value, and
    // byte 3 is zero.
    buffer.putShort(pageId.toShort())
    buffer.put(operation.value.toByte())
    buffer.put(0)
    return buffer.array()
}

/**
 * Encode the 12-byte DFU characteristics packet.
 *
 * @param totalChunks Number of 64-byte chunks (truncated to 16 bits).
 * @param softwareCrc 32-bit CRC of the firmware.
 * @return A 12-byte little-endian [ByteArray].
 */
internal fun encodeDfuCharacteristics(totalChunks: Int, softwareCrc: Long): ByteArray {
    val buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
    // toShort keeps the low 16 bits, so 70000 (0x11170) is sent as 4464 (0x1170). The CRC likewise
    // keeps its low 32 bits at bytes 4-7, while bytes 2-3 and 8-11 stay zero.
    buffer.putShort(totalChunks.toShort())
    buffer.putShort(0)
    buffer.putInt(softwareCrc.toInt())
    buffer.putInt(0)
    return buffer.array()
}

/**
 * Encode a 72-byte DFU chunk packet.
 *
 * @param pageId    The page index for this chunk.
 * @param chunkData Exactly [DFU_CHUNK_SIZE] (64) bytes of firmware data.
 * @return A 72-byte little-endian [ByteArray].
 * @throws IllegalArgumentException if [chunkData] is not [DFU_CHUNK_SIZE] bytes.
 */
internal fun encodeDfuChunk(pageId: Int, chunkData: ByteArray): ByteArray {
    // A shorter final slice of firmware is rejected here, so it must already be 64 bytes long when
    // it reaches this function.
    require(chunkData.size == DFU_CHUNK_SIZE) {
        "Chunk must be $DFU_CHUNK_SIZE bytes, got ${chunkData.size}"
    }
    // An 8-byte header (page ID, two zero bytes, four reserved zero bytes) followed by the 64 data
    // bytes gives 72 bytes.
    val buffer = ByteBuffer.allocate(8 + DFU_CHUNK_SIZE).order(ByteOrder.LITTLE_ENDIAN)
    buffer.putShort(pageId.toShort())
    buffer.putShort(0)
    buffer.putInt(0) // RESERVED
    buffer.put(chunkData)
    return buffer.array()
}
