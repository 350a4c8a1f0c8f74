/*
 * Collects timing and status figures for one DFU attempt as the transfer loop reports them, then
 * writes them out as one summary line when the attempt ends. Calls are expected in this order:
 * startAttempt, then onErase once, then onChunk for each acknowledged chunk, then logSummary.
 * Because startAttempt clears every field, one instance can serve repeated attempts. onChunk folds
 * each chunk into a DfuRunningCrc and returns whether this is the first chunk whose host CRC
 * differs from the device's. The bulk transfer count is sampled at startAttempt and again at
 * logSummary to find transfers that were neither setup nor chunks.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.EssentialBulkModule
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Per-attempt bookkeeping for the Essential DFU: records the pacing of one pass over the chunks and
 * renders it as a single summary line. Also keeps the step-by-step CRC the device returns with every
 * chunk and watches it against what the host computes over what it really sent.
 *
 * Reset with [startAttempt] before each attempt. Not thread-safe.
 */
internal class DfuAttemptLog(
    private val destination: Int,
    private val totalChunks: Int,
    private val firmwareCrc: Long,
) {
    private val runningCrc = DfuRunningCrc()
    /**
     * Replaced in startAttempt, so this initial mark only matters if logSummary runs before any
     * attempt has started.
     */
    private var start: TimeMark = TimeSource.Monotonic.markNow()
    private var eraseAnsweredAt: TimeMark? = null
    private var eraseToFirstChunk: Duration? = null
    private var eraseStatus: BootloaderStatus? = null
    private var lastStatus: BootloaderStatus? = null
    /**
     * Holds the id of the last acknowledged chunk and is used as the count of chunks answered,
     * which assumes ids run from 1 without gaps.
     */
    private var chunksAnswered = 0
    private var pageAlreadyWrittenCount = 0
    private var delayedChunkCount = 0
    private var slowestRoundTrip: Duration = Duration.ZERO
    private var slowestChunk = 0
    /**
     * Sliding window of (chunkId, round trip) pairs, trimmed to the last RECENT_ROUND_TRIPS
     * entries and printed when the CRC diverges.
     */
    private val recentRoundTrips = ArrayDeque<Pair<Int, Duration>>()
    private var transfersAtStart = 0L

    /** Marks the start of an attempt and resets all per-attempt state. */
    fun startAttempt() {
        // Sampled first so that every bulk transfer of this attempt, setup included, falls after
        // the baseline that otherTransfers subtracts.
        transfersAtStart = EssentialBulkModule.transfersSoFar()
        runningCrc.reset()
        start = TimeSource.Monotonic.markNow()
        eraseAnsweredAt = null
        eraseToFirstChunk = null
        eraseStatus = null
        lastStatus = null
        chunksAnswered = 0
        pageAlreadyWrittenCount = 0
        delayedChunkCount = 0
        slowestRoundTrip = Duration.ZERO
        slowestChunk = 0
        recentRoundTrips.clear()
    }

    /** Records the ERASE_IMAGE_APPLICATION answer and notes when it arrived. */
    fun onErase(status: BootloaderStatus) {
        eraseStatus = status
        eraseAnsweredAt = TimeSource.Monotonic.markNow()
    }

    /**
     * Records one acknowledged chunk. Updates the slowest-chunk tracker and running CRC, logs the
     * first few chunks, and warns the moment the running CRC diverges from the device (to localize
     * the corruption by chunk).
     */
    fun onChunk(chunkId: Int, data: ByteArray, status: BootloaderStatus, roundTrip: Duration): Boolean {
        if (chunkId == 1) {
            // Time from the erase answer to the send of chunk 1: time since the erase answer minus
            // chunk 1's round trip. For example, an erase answered 120 ms ago with a 20 ms round
            // trip gives 100 ms. Stays null if onErase was not called.
            eraseToFirstChunk = eraseAnsweredAt?.let { it.elapsedNow() - roundTrip }
        }
        chunksAnswered = chunkId
        lastStatus = status
        if (status.error == BootloaderError.PAGE_ALREADY_WRITTEN) pageAlreadyWrittenCount++
        if (status.nextMsDelay > 0) delayedChunkCount++
        if (roundTrip > slowestRoundTrip) {
            slowestRoundTrip = roundTrip
            slowestChunk = chunkId
        }
        recentRoundTrips.addLast(chunkId to roundTrip)
        // Keeps at most RECENT_ROUND_TRIPS entries; with 4, recording chunk 5 pushes chunk 1 out.
        if (recentRoundTrips.size > RECENT_ROUND_TRIPS) recentRoundTrips.removeFirst()

        // Folded in before logging so that the INFO and WARN lines show the host CRC with this
        // chunk included.
        val diverged = runningCrc.add(chunkId, data, status.crcStepByStep)
        if (chunkId <= LOGGED_FIRST_CHUNKS) {
            Logger.info(
                "DFU dest=$destination chunk $chunkId/$totalChunks: device CRC " +
                    "${hex(status.crcStepByStep)}, host ${hex(runningCrc.value)}, " +
                    "${status.error}/${status.state}, ${roundTrip.inWholeMicroseconds} us",
            )
        }
        if (diverged) {
            Logger.warn(
                "DFU dest=$destination running CRC diverged at chunk $chunkId/$totalChunks: " +
                    "device ${hex(status.crcStepByStep)}, host ${hex(runningCrc.value)}, " +
                    "round trips ${recentRoundTrips.joinToString { "#${it.first} ${it.second.inWholeMicroseconds} us" }}",
            )
        }
        return diverged
    }

    /** Renders the per-attempt pacing line at INFO on pass, WARN on fail. */
    fun logSummary(error: Throwable?) {
        val outcome = if (error == null) "passed" else "failed"
        val totalMs = start.elapsedNow().inWholeMilliseconds
        val erase = eraseStatus?.let { describe(it) }
        val toFirst = eraseToFirstChunk?.inWholeMilliseconds
        val slowUs = slowestRoundTrip.inWholeMicroseconds
        val others = otherTransfers()
        val divergence = runningCrc.firstDivergentChunk ?: "none"
        val tail = if (error != null) ", error=${error.message}" else ""
        val line =
            "DFU dest=$destination attempt $outcome: $chunksAnswered/$totalChunks chunks answered in " +
                "$totalMs ms, erase=$erase, eraseToFirstChunk=$toFirst ms, slowestChunk=#$slowestChunk " +
                "$slowUs us, otherTransfers=$others, pageAlreadyWritten=$pageAlreadyWrittenCount, " +
                "delayedChunks=$delayedChunkCount, firstCrcDivergence=$divergence, " +
                "firmwareCrc=${hex(firmwareCrc)}, hostCrc=${hex(runningCrc.value)}, " +
                "last=${lastStatus?.let { describe(it) }}$tail"
        if (error == null) Logger.info(line) else Logger.warn(line)
    }

    /**
     * Transfers this attempt made beyond the setup transfers and one per answered chunk. For
     * example, 110 transfers since startAttempt, minus 4 setup and 100 chunks, gives 6.
     */
    private fun otherTransfers(): Long =
        (EssentialBulkModule.transfersSoFar() - transfersAtStart) - ATTEMPT_SETUP_TRANSFERS - chunksAnswered

    private fun describe(s: BootloaderStatus): String =
        "${s.error}/${s.state} pages=${s.nbPageWritten} crcValid=${s.crcIsValid} " +
            "delay=${s.nextMsDelay}ms crc=${hex(s.crcStepByStep)}"

    /**
     * Pads to eight uppercase hex digits; a value wider than 32 bits prints more digits.
     */
    private fun hex(v: Long): String = "%08X".format(v)

    private companion object {
        /** Leading chunks logged at INFO with their device and host CRC. */
        const val LOGGED_FIRST_CHUNKS = 3

        /** Round trips kept for the divergence report. */
        const val RECENT_ROUND_TRIPS = 4

        /** Bulk transfers an attempt makes besides its chunks. */
        const val ATTEMPT_SETUP_TRANSFERS = 4
    }
}
