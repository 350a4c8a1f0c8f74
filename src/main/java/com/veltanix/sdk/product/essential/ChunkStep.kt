/*
 * Sends one 64-byte page from the chunk stored in the operations context and checks the reply
 * through the attempt log and requireValid. It writes a summary to the attempt log when the last
 * chunk succeeds or any chunk fails.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.common.Chunk
import com.veltanix.sdk.product.essential.dfu.DFU_CHUNK_SIZE
import com.veltanix.sdk.product.essential.dfu.DfuAttemptLog
import com.veltanix.sdk.product.essential.dfu.DfuException
import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.essential.dfu.requireValid
import com.veltanix.sdk.product.essential.dfu.sendDfuPage
import com.veltanix.sdk.product.essential.protocol.DESTINATION_RECEIVER_NRF
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.OperationsContext
import kotlin.time.TimeSource

internal class ChunkStep(
    private val key: ContextKey<Chunk>,
    private val executor: EssentialDfuExecutor,
    private val destination: Int,
    private val attemptLog: DfuAttemptLog,
    private val totalChunks: Int,
) {
    suspend operator fun invoke(
        receiver: EssentialReceiver,
        context: OperationsContext,
    ): Result<Unit> {
        // Throws if the context holds no chunk for key, before anything is sent.
        val chunk = context.getData(key)!!
        // Chunk ids start at 1 and pages at 0, so chunk 1 is page 0.
        val pageNumber = chunk.id - 1
        val buffer = ByteArray(DFU_CHUNK_SIZE).also(chunk.data::get)

        // Marked before the send, so the time passed to onChunk covers sending and reading the
        // answer.
        val writeTime = TimeSource.Monotonic.markNow()
        val result = sendDfuPage(
            pageNumber,
            { executor.sendChunk(destination, pageNumber, buffer) },
            executor::readChunkAnswer,
            executor::drainAnswers
        ).mapCatching { status ->
            // The attempt log reports whether the device's running CRC diverged from the sent data.
            val mismatch = attemptLog.onChunk(chunk.id, buffer, status, writeTime.elapsedNow())
            // Checked before the delay and validation, so a diverged CRC fails even when the
            // status would pass.
            if (mismatch) {
                throw DfuException("dfu-chunk ${chunk.id}/$totalChunks: CRC step by step diverged ($status)")
            }

            if (status.nextMsDelay > 0) {
                Thread.sleep(status.nextMsDelay.toLong())
            }
            // The CRC is required only for the final chunk, e.g. chunk 100 when totalChunks is 100.
            status.requireValid("dfu-chunk", requireCrc = chunk.id == totalChunks)
            if (destination == DESTINATION_RECEIVER_NRF) {
                Thread.sleep(RECEIVER_NRF_CHUNK_PACING_MS)
            }
        }
        // A successful final chunk closes the log with a null error. A failure on any chunk is
        // logged below with its exception.
        if (result.isSuccess && chunk.id == totalChunks) {
            attemptLog.logSummary(null)
        }
        result.exceptionOrNull()?.let { attemptLog.logSummary(it) }
        return result
    }
}
