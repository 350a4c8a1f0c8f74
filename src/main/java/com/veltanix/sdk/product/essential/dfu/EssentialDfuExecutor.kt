/*
 * Turns each DFU request into one bulk-module transfer and parses the answer bytes into a
 * BootloaderStatus. Operations, the characteristics payload and chunks are each encoded separately
 * and sent with their own command code. Chunk answers are read with a larger expected size than
 * status answers. Transport failures stay inside the returned Result, and nothing here retries.
 * readChunkAnswer and drainAnswers have the shapes sendDfuPage expects for its readAgain and drain
 * actions.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialBulkModule
import com.veltanix.sdk.product.essential.protocol.LibBusHeader
import com.veltanix.sdk.product.essential.protocol.PHASE_DFU_CHARACTERISTICS_ID
import com.veltanix.sdk.product.essential.protocol.PHASE_DFU_CHUNK_ID
import com.veltanix.sdk.product.essential.protocol.PHASE_DFU_OPERATION_ID

private const val STATUS_RESPONSE_SIZE = 16
private const val CHUNK_RESPONSE_SIZE = 76
private const val READ_TIMEOUT_MS = 5000L

/**
 * Sends DFU commands and chunks through the bulk module and parses the bootloader's status answers.
 */
internal class EssentialDfuExecutor(
    private val bulkModule: EssentialBulkModule,
) {

    fun sendStopDfu(destination: Int): Result<BootloaderStatus> =
        sendOperation(destination, DfuOperationType.STOP_DFU)

    fun sendStartDfu(destination: Int): Result<BootloaderStatus> =
        sendOperation(destination, DfuOperationType.START_DFU)

    fun sendEraseApplication(destination: Int): Result<BootloaderStatus> =
        sendOperation(destination, DfuOperationType.ASK_ERASE_IMAGE_APPLICATION)

    fun sendVerifySoftware(destination: Int): Result<BootloaderStatus> =
        sendOperation(destination, DfuOperationType.ASK_VERIFY_SOFTWARE)

    fun sendLaunchApplication(destination: Int): Result<BootloaderStatus> =
        sendOperation(destination, DfuOperationType.ASK_LAUNCH_APPLICATION)

    /** Sends the DFU_CHARACTERISTICS payload: chunk count and firmware CRC. */
    fun sendCharacteristics(destination: Int, totalChunks: Int, firmwareCrc: Long): Result<BootloaderStatus> {
        val payload = encodeDfuCharacteristics(totalChunks, firmwareCrc)
        return bulkModule.dfuTransfer(destination, PHASE_DFU_CHARACTERISTICS_ID, payload, STATUS_RESPONSE_SIZE, READ_TIMEOUT_MS)
            .map { it.parseBootloaderStatusFlexible(LibBusHeader.HEADER_SIZE) }
    }

    /** Sends one chunk and returns the bootloader's answer, without retrying. */
    fun sendChunk(destination: Int, pageId: Int, chunkData: ByteArray): Result<BootloaderStatus> {
        val payload = encodeDfuChunk(pageId, chunkData)
        return bulkModule.dfuTransfer(destination, PHASE_DFU_CHUNK_ID, payload, CHUNK_RESPONSE_SIZE, READ_TIMEOUT_MS)
            .map { it.parseBootloaderStatusFlexible(LibBusHeader.HEADER_SIZE) }
    }

    /** Reads one more chunk answer without sending anything. */
    fun readChunkAnswer(): Result<BootloaderStatus> =
        bulkModule.dfuRead(CHUNK_RESPONSE_SIZE, READ_TIMEOUT_MS)
            .map { it.parseBootloaderStatusFlexible(LibBusHeader.HEADER_SIZE) }

    fun drainAnswers() = bulkModule.drainIn()

    /** Pads the firmware with zeros to a multiple of the 64-byte chunk size. */
    fun padFirmware(data: ByteArray): ByteArray {
        // Data that is already aligned, including an empty array, is returned as the same array
        // rather than a copy.
        if (data.size % DFU_CHUNK_SIZE == 0) return data
        // Rounds the size up to the next multiple of 64. For example, 100 bytes give (100 + 63) /
        // 64 = 2 chunks, so 128 bytes, with the last 28 left zero.
        val padded = ByteArray(((data.size + DFU_CHUNK_SIZE - 1) / DFU_CHUNK_SIZE) * DFU_CHUNK_SIZE)
        data.copyInto(padded)
        return padded
    }

    private fun sendOperation(destination: Int, operation: DfuOperationType): Result<BootloaderStatus> {
        val opData = encodeDfuOperation(operation)
        return bulkModule.dfuTransfer(destination, PHASE_DFU_OPERATION_ID, opData, STATUS_RESPONSE_SIZE, READ_TIMEOUT_MS)
            .map { it.parseBootloaderStatusFlexible(LibBusHeader.HEADER_SIZE) }
    }
}
