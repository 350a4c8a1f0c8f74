/*
 * Decodes a remote's statistics block strictly in order through one little-endian ByteBuffer whose
 * position advances with each get. Unused fields are consumed by dummy reads so later fields stay
 * aligned, and the final radio counters are read as two consecutive groups of four ints.
 */
package com.veltanix.sdk.product.essential.parsers

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun ByteArray.parseRemoteStats(): RemoteStats {
    // There is no length check: the layout spans 148 bytes, and shorter input makes a get throw
    // BufferUnderflowException.
    val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)

    val nbSessions = (buffer.getInt().toLong() and 0xFFFFFFFFL)
    val useDurationSec = buffer.getInt().toLong() and 0xFFFFFFFFL
    val totalAngle = buffer.getFloat()
    // These dummy reads advance the position by 16 bytes; removing them would shift every later
    // field.
    repeat(4) { buffer.getInt() } // skipped ints

    val nbCharges = buffer.getInt().toLong() and 0xFFFFFFFFL
    val nbFullCharges = buffer.getInt().toLong() and 0xFFFFFFFFL
    repeat(4) { buffer.getInt() } // skipped ints

    // Read as a signed Int, unlike its neighbors, so a raw value of 0x80000000 or above comes out
    // negative.
    val overMaxSpeed = buffer.getInt()

    val nbShutdownOnNoMove = buffer.getInt().toLong() and 0xFFFFFFFFL
    val nbShutdownOnLostRadio = buffer.getInt().toLong() and 0xFFFFFFFFL
    val nbShutdownOnReceiverConnection = buffer.getInt().toLong() and 0xFFFFFFFFL
    repeat(2) { buffer.getInt() } // skipped ints

    // Masking with 0xFFFF keeps 16-bit counters unsigned, e.g. short -1 gives 65535.
    val crashSam = buffer.getShort().toInt() and 0xFFFF
    val crashFault = buffer.getShort().toInt() and 0xFFFF
    val crashAssert = buffer.getShort().toInt() and 0xFFFF
    val crashWatchdog = buffer.getShort().toInt() and 0xFFFF
    repeat(6) { buffer.getShort() } // skipped shorts

    val dropSize5 = buffer.getInt().toLong() and 0xFFFFFFFFL
    val dropSize10 = buffer.getInt().toLong() and 0xFFFFFFFFL
    val dropSize30 = buffer.getInt().toLong() and 0xFFFFFFFFL
    val dropSize50Others = buffer.getInt().toLong() and 0xFFFFFFFFL
    val recovery = buffer.getInt().toLong() and 0xFFFFFFFFL

    // This local function shares the buffer, so each call consumes the next 16 bytes in field
    // order.
    fun readCounters(): RadioCounters = RadioCounters(
        ack = buffer.getInt().toLong() and 0xFFFFFFFFL,
        rx = buffer.getInt().toLong() and 0xFFFFFFFFL,
        crc = buffer.getInt().toLong() and 0xFFFFFFFFL,
        timeout = buffer.getInt().toLong() and 0xFFFFFFFFL,
    )

    // Pair arguments are evaluated left to right, so the first group holds bytes 116 to 131 and
    // the second bytes 132 to 147.
    val radioSummary = readCounters() to readCounters()

    return RemoteStats(
        nbSessions = nbSessions,
        totalUseDuration = useDurationSec,
        totalAngle = totalAngle,
        nbCharges = nbCharges,
        nbFullCharges = nbFullCharges,
        overMaxSpeed = overMaxSpeed,
        nbShutdownOnNoMove = nbShutdownOnNoMove,
        nbShutdownOnLostRadio = nbShutdownOnLostRadio,
        nbShutdownOnReceiverConnection = nbShutdownOnReceiverConnection,
        crashSam = crashSam,
        crashFault = crashFault,
        crashAssert = crashAssert,
        crashWatchdog = crashWatchdog,
        radio = RadioStats(
            dropSize5 = dropSize5,
            dropSize10 = dropSize10,
            dropSize30 = dropSize30,
            dropSize50Others = dropSize50Others,
            recovery = recovery,
            counters = radioSummary,
        )
    )
}
