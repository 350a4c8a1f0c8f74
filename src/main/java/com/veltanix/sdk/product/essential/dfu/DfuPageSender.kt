/*
 * Wraps the send of one DFU chunk in a loop that handles two cases: transfers that fail in a way
 * worth retrying, and answers that arrive late for an earlier chunk. A successful answer is
 * checked for lateness and may be replaced by a fresh read. A failure is checked against a time
 * window and leads to a pause, a drain of pending answers and a new send. The send, read and drain
 * actions are passed in, so the function holds no state beyond a single call.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.logger.Logger
import com.veltanix.sdk.usb.core.TransferException
import com.veltanix.sdk.usb.core.TransferResult
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

private val PAGE_RESEND_WINDOW = 20.seconds
private val PAGE_RESEND_PAUSE = 400.milliseconds
// Late answers skipped per page before the current answer is returned as it is.
private const val MAX_LATE_ANSWERS_PER_PAGE = 2

// Transfer failures after which the page is sent again.
private val RESENDABLE_FAILURES = setOf(
    TransferResult.Failure.ErrorPipe,
    TransferResult.Failure.ErrorTimeout,
    TransferResult.Failure.ErrorOverflow,
)

/**
 * Sends one DFU chunk, sending it again after a resendable transfer failure (a timeout, a pipe error,
 * a host-side overflow) until it is answered or [resendWindow] has elapsed since the first failure.
 *
 * An acceptable answer that reports no more than [pageId] pages written is taken as a late answer to
 * an earlier chunk and skipped by reading again, at most [MAX_LATE_ANSWERS_PER_PAGE] times.
 * [pause] and [nowMs] can be replaced by the caller.
 */
internal fun sendDfuPage(
    pageId: Int,
    send: () -> Result<BootloaderStatus>,
    readAgain: () -> Result<BootloaderStatus>,
    drain: () -> Unit,
    pause: (Duration) -> Unit = { Thread.sleep(it.inWholeMilliseconds) },
    nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    resendWindow: Duration = PAGE_RESEND_WINDOW,
): Result<BootloaderStatus> {
    var firstFailureAt: Long? = null
    var lateAnswers = 0
    var status = send()
    while (true) {
        val answer = status.getOrNull()
        if (answer != null) {
            // An acceptable answer that does not count this page yet belongs to an earlier chunk.
            val belongsToEarlierPage = answer.error.isAcceptable() && answer.nbPageWritten <= pageId
            // The late-answer count is not reset by a resend, so at most two skips happen across
            // the whole call.
            if (!belongsToEarlierPage || lateAnswers >= MAX_LATE_ANSWERS_PER_PAGE) return status

            lateAnswers++
            Logger.warn("DFU page $pageId: read past a late answer (pages=${answer.nbPageWritten})")
            status = readAgain()
            continue
        }
        val error = requireNotNull(status.exceptionOrNull())
        if (!error.isResendable()) return status

        val now = nowMs()
        // The window starts at the first failure, so that failure always sees an elapsed time near
        // zero and is resent.
        val since = firstFailureAt ?: nowMs().also { firstFailureAt = it }
        val elapsed = now - since
        if (elapsed >= resendWindow.inWholeMilliseconds) return status

        Logger.warn("DFU page $pageId: resending after ${error.message} ($elapsed ms since the first failure)")
        pause(PAGE_RESEND_PAUSE)
        // Discard stale answers before sending the chunk again.
        drain()
        status = send()
    }
}

private fun Throwable.isResendable(): Boolean =
    this is TransferException && transferResult in RESENDABLE_FAILURES
