/*
 * Carries request-and-answer exchanges with the device over the bulk OUT and IN endpoints of its
 * vendor-specific interface. onMount picks those endpoints and onUnmount drops them. Config zone
 * reads and writes build a bus header plus zone packet and go through wrOperation, which retries,
 * checks the answer header, clears stalled pipes and, through inMayHoldLateAnswer, makes the next
 * exchange call drainIn first. DFU transfers and dfuRead are single attempts whose failures pass
 * through clearedOnFailure. Every send-and-receive attempt runs doSingleTransfer, and errors leave
 * as TransferException via asCallerError.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.UsbProductModuleInterface
import com.veltanix.sdk.product.essential.protocol.ConfigPacketHeader
import com.veltanix.sdk.product.essential.protocol.DESTINATION_USB
import com.veltanix.sdk.product.essential.protocol.LibBusHeader
import com.veltanix.sdk.product.essential.protocol.PHASE_ESSENTIAL_INTERFACE_CLASS
import com.veltanix.sdk.product.essential.protocol.PHASE_ESSENTIAL_INTERFACE_PROTOCOL
import com.veltanix.sdk.product.essential.protocol.PHASE_ESSENTIAL_INTERFACE_SUB_CLASS
import com.veltanix.sdk.product.essential.protocol.verifyResponseHeader
import com.veltanix.sdk.usb.core.TransferException
import com.veltanix.sdk.usb.core.TransferResult
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bulk transfer layer for Phase Essential devices.
 *
 * Owns the bulk endpoints of the vendor-specific interface and carries the
 * bus packets: config zone reads and writes, and DFU transfers.
 */
class EssentialBulkModule : UsbProductModuleInterface {
    /**
     * clearEndpointHalt and drainIn read the current value directly and do nothing while it is
     * null; transfers go through withOpenedDevice instead.
     */
    override var openedDeviceFlow: StateFlow<UsbOpenedDevice?> = MutableStateFlow(null)

    /**
     * Set by onMount and cleared by onUnmount, together with the two endpoints below.
     */
    private var vendorInterface: UsbInterfaceDescriptor? = null
    /**
     * While either endpoint is null, doSingleTransfer and dfuRead fail with IllegalStateException,
     * and drainIn returns without reading.
     */
    private var outEndpoint: UsbEndpointDescriptor? = null
    private var inEndpoint: UsbEndpointDescriptor? = null

    /**
     * Rolling 8-bit identifier placed in each bus header; onUnmount does not reset it, so
     * numbering continues across remounts.
     */
    private var packetIdentifier: Int = 0

    // Identifier of the last DFU packet sent; -1 until the first DFU transfer.
    private var lastDfuIdentifier: Int = -1

    // True when a late answer to a previous exchange may still sit in the
    // IN pipe. The next transfer drains the IN pipe first, so a stale
    // answer is never mistaken for the answer to the current command.
    private var inMayHoldLateAnswer: Boolean = false

    /**
     * Takes the first interface passing the test, then its first OUT and first IN endpoint; any
     * miss throws IllegalStateException and ends the mount.
     */
    override fun onMount(usbDevice: UsbDevice) {
        // Vendor-specific interface: class, subclass and protocol all 0xFF.
        val interfaceDescriptor = usbDevice.interfaces().find { descriptor ->
            descriptor.bInterfaceClass() == PHASE_ESSENTIAL_INTERFACE_CLASS &&
                descriptor.bInterfaceSubClass() == PHASE_ESSENTIAL_INTERFACE_SUB_CLASS &&
                descriptor.bInterfaceProtocol() == PHASE_ESSENTIAL_INTERFACE_PROTOCOL
        } ?: throw IllegalStateException("No vendor-specific interface found on Phase Essential device")

        vendorInterface = interfaceDescriptor

        val endpoints = interfaceDescriptor.endpoints()
        val out = endpoints.find { endpointDescriptor ->
            !endpointDescriptor.isIn()
        } ?: throw IllegalStateException("No OUT endpoint found")

        outEndpoint = out

        val input = endpoints.find { endpointDescriptor ->
            endpointDescriptor.isIn()
        } ?: throw IllegalStateException("No IN endpoint found")

        inEndpoint = input

        // Report the packet sizes the endpoints declare.
        Logger.info(
            "Essential bulk packets: OUT ${out.maxPacketSize()} B, IN ${input.maxPacketSize()} B",
        )
    }

    /**
     * Bulk packet size of the endpoint, from the endpoint descriptor's
     * `wMaxPacketSize` field (bits 10-0; bits 12-11 give extra
     * transactions per microframe).
     */
    private fun UsbEndpointDescriptor.maxPacketSize(): Int =
        wMaxPacketSize() and MAX_PACKET_SIZE_MASK

    /**
     * Leaves packetIdentifier, lastDfuIdentifier and inMayHoldLateAnswer as they are, so a pending
     * drain still happens on the first exchange after a remount.
     */
    override fun onUnmount() {
        vendorInterface = null
        outEndpoint = null
        inEndpoint = null
    }

    /**
     * Returns the current value and advances modulo 256: a call that returns 255 sets the next
     * identifier to 0.
     */
    private fun nextPacketIdentifier(): Int {
        val identifier = packetIdentifier
        packetIdentifier = (packetIdentifier + 1) and 0xFF
        return identifier
    }

    // --- Config zone read/write over the bus ------------------------------

    /**
     * Reads a range of bytes from a zone of the device at [destination].
     * The expected answer size is the 12-byte header plus [dataSize].
     */
    fun readConfigPacket(
        destination: Int,
        zoneId: Int,
        zoneOffset: Int,
        dataSize: Int,
        timeout: Long = DEFAULT_TIMEOUT_MS,
        retry: Int = DEFAULT_RETRIES,
    ): Result<ByteArray> {
        val payload = ConfigPacketHeader.buildReadPacket(zoneId, zoneOffset, dataSize).toByteArray()
        val header = LibBusHeader.buildReadHeader(
            destination = destination,
            identifier = nextPacketIdentifier(),
            configPacketSize = payload.size,
        )

        // The identifier is drawn once per call, so every retry inside wrOperation resends the
        // same packet with the same identifier; for dataSize 4 the IN read asks for 12 + 4 = 16
        // bytes.
        return wrOperation(
            sentHeader = header,
            dataToSend = header.toByteArray() + payload,
            sizeToRead = BUS_PACKET_HEADER_SIZE + dataSize,
            timeoutMs = timeout,
            maxRetries = retry,
        )
    }

    /**
     * Writes [data] to a zone of the device at [destination]. The expected
     * answer size is the 12-byte header plus the data size.
     */
    fun writeConfigPacket(
        destination: Int,
        zoneId: Int,
        zoneOffset: Int,
        data: ByteArray,
        timeout: Long = DEFAULT_TIMEOUT_MS,
        retry: Int = DEFAULT_RETRIES,
    ): Result<ByteArray> {
        // The data is appended after the zone packet rather than held inside it, and the header
        // gets both the zone packet length and the data size.
        val payload = ConfigPacketHeader.buildWritePacket(zoneId, zoneOffset, data).toByteArray()
        val header = LibBusHeader.buildWriteHeader(
            destination = destination,
            identifier = nextPacketIdentifier(),
            configPacketSize = payload.size,
            dataSize = data.size,
        )

        // sizeToRead counts the data size again, so writing 8 bytes asks the IN read for 12 + 8 =
        // 20 bytes.
        return wrOperation(
            sentHeader = header,
            dataToSend = header.toByteArray() + payload + data,
            sizeToRead = BUS_PACKET_HEADER_SIZE + data.size,
            timeoutMs = timeout,
            maxRetries = retry,
        )
    }

    /**
     * Runs up to maxRetries + 1 attempts of the same packet, which is 3 with the defaults. An
     * attempt succeeds only when the transfer succeeds and verifyResponseHeader accepts the answer
     * header against the sent one. A missing device ends the loop at once, while other failures
     * are retried until the count runs out, and the last error is returned.
     */
    private fun wrOperation(
        sentHeader: LibBusHeader,
        dataToSend: ByteArray,
        sizeToRead: Int,
        timeoutMs: Long,
        maxRetries: Int,
    ): Result<ByteArray> {
        var retriesLeft = maxRetries
        // Set once an attempt of this call may have left a late answer behind.
        var lateAnswerPossible = false

        while (true) {
            val lastException: Throwable

            // A late answer from a previous exchange might still reside in
            // the IN pipe. Draining it avoids an answer mismatch.
            val result = withOpenedDevice { device ->
                if (inMayHoldLateAnswer) {
                    // Lowered before the drain, so each suspicion causes one drain; a later bad
                    // attempt raises the flag again.
                    inMayHoldLateAnswer = false
                    drainIn()
                }
                doSingleTransfer(device, dataToSend, sizeToRead, timeoutMs)
            }

            if (result.isSuccess) {
                val response = result.getOrThrow()
                val responseHeader = LibBusHeader.fromByteArray(response)
                val verificationFail = verifyResponseHeader(sentHeader, responseHeader, sizeToRead)
                if (verificationFail == null) {
                    // A success after an earlier bad attempt of this call keeps the flag up, since
                    // that attempt's answer may still arrive and the next exchange must drain it
                    // first.
                    inMayHoldLateAnswer = lateAnswerPossible
                    return Result.success(response)
                }
                lastException = IllegalStateException("Bus packet verification failed: $verificationFail")
                // A rejected header means another answer may still follow, so the next attempt
                // drains first.
                inMayHoldLateAnswer = true
                lateAnswerPossible = true
            } else {
                // Failed transfer.
                val rawException: Throwable = result.exceptionOrNull() ?: Exception("Unknown transfer error")

                // A missing device is not retried.
                if (isDeviceUnavailable(rawException)) {
                    // Returned without clearing halts or retrying, since there is no device to
                    // talk to.
                    return Result.failure(asCallerError(rawException))
                }

                // Only stalls (ErrorPipe) are cleared here; other failures are retried with the
                // pipes as they are.
                clearStalledPipes(rawException)

                // A failed read other than a stall may leave the answer to
                // arrive later.
                if (mayLeaveLateAnswer(rawException)) {
                    inMayHoldLateAnswer = true
                    lateAnswerPossible = true
                }
                lastException = rawException
            }

            // With maxRetries 2, failures on attempts 1 and 2 lower retriesLeft to 0, and a third
            // failure returns here.
            if (retriesLeft <= 0) {
                return Result.failure(asCallerError(lastException))
            }

            retriesLeft -= 1
        }
    }

    /**
     * Clears halt conditions reported by the bulk attempt. A stalled
     * endpoint remains unusable until its USB endpoint state is reset;
     * retrying the transfer alone would repeat the same error.
     */
    private fun clearStalledPipes(error: Throwable) {
        // Errors other than BulkTransferException carry no per-direction status, so nothing is
        // cleared.
        val transferError = error as? BulkTransferException ?: return

        if (transferError.writeFailure == TransferResult.Failure.ErrorPipe) {
            clearEndpointHalt(outEndpoint, "OUT")
        }

        if (transferError.readFailure == TransferResult.Failure.ErrorPipe) {
            clearEndpointHalt(inEndpoint, "IN")
        }
    }

    /**
     * True only when the IN read itself failed with something other than a stall, such as a
     * timeout; a failed write paired with a successful read gives false.
     */
    private fun mayLeaveLateAnswer(error: Throwable): Boolean {
        val transferError = error as? BulkTransferException
        val readFailure = transferError?.readFailure

        return readFailure != null && readFailure != TransferResult.Failure.ErrorPipe
    }

    /**
     * Clears the halt on each side whose transfer failed; an error that is
     * not a bulk transfer failure clears the IN endpoint.
     */
    private fun clearFailedPipes(error: Throwable) {
        // Unlike clearStalledPipes, this clears after any failure kind, not only ErrorPipe; it
        // serves the single-attempt DFU paths.
        val transferError = error as? BulkTransferException
        if (transferError?.writeFailure != null) {
            clearEndpointHalt(outEndpoint, "OUT")
        }

        if (transferError == null || transferError.readFailure != null) {
            clearEndpointHalt(inEndpoint, "IN")
        }
    }

    /**
     * Needs both the endpoint and a currently opened device, otherwise does nothing. A clear that
     * fails because the device is gone is not logged.
     */
    private fun clearEndpointHalt(endpoint: UsbEndpointDescriptor?, direction: String) {
        endpoint ?: return
        val device = openedDeviceFlow.value ?: return
        val result = device.clearHalt(endpoint)
        if (result !is TransferResult.Success &&
            result != TransferResult.Failure.ErrorNoDevice
        ) {
            Logger.warn("Failed to clear Essential $direction endpoint halt: ${result.message()}")
        }
    }

    /**
     * Both wrOperation and clearedOnFailure treat exactly these two errors as a missing device.
     */
    private fun isDeviceUnavailable(error: Throwable): Boolean =
        error is UsbProductModuleInterface.NoOpenDeviceException ||
            error is TransferException &&
            error.transferResult == TransferResult.Failure.ErrorNoDevice

    // Sends the packet on the OUT endpoint, then reads the answer on the
    // IN endpoint.
    private fun doSingleTransfer(
        device: UsbOpenedDevice,
        dataToSend: ByteArray,
        sizeToRead: Int,
        timeoutMs: Long,
    ): Result<ByteArray> {
        // These failures are plain IllegalStateException, so wrOperation retries them and
        // clearStalledPipes ignores them.
        val out = outEndpoint
            ?: return Result.failure(IllegalStateException("No OUT endpoint"))
        val input = inEndpoint
            ?: return Result.failure(IllegalStateException("No IN endpoint"))

        // Counted once per attempt before any I/O, including attempts that later fail; drains and
        // dfuRead are not counted.
        transferCount.incrementAndGet()

        val outBuffer = ByteBuffer.allocateDirect(dataToSend.size)
        outBuffer.put(dataToSend)
        // flip sets the limit to the data length and the position to 0, so the buffer holds
        // exactly dataToSend from its start.
        outBuffer.flip()

        val writeResult = device.bulkTransfer(
            endpoint = out,
            buffer = outBuffer,
            timeoutMs = timeoutMs,
        )

        val inBuffer = ByteBuffer.allocateDirect(sizeToRead)

        // The read runs even when the write failed, so both results are reported together in one
        // BulkTransferException.
        val readResult = device.bulkTransfer(
            endpoint = input,
            buffer = inBuffer,
            timeoutMs = timeoutMs,
        )

        // Failure status.
        if (readResult is TransferResult.Failure || writeResult is TransferResult.Failure) {
            // When both sides failed, the read failure becomes the exception's transferResult.
            return Result.failure(
                BulkTransferException(
                    writeFailure = writeResult as? TransferResult.Failure,
                    readFailure = readResult as? TransferResult.Failure,
                ),
            )
        }

        // Success status.
        val bytesRead = (readResult as TransferResult.Success).nbBytesTransferred
        // Reset to the start and cut at nbBytesTransferred, so the copy takes only the bytes
        // received, which may be fewer than sizeToRead.
        inBuffer.position(0)
        inBuffer.limit(bytesRead)

        // Convert to ByteArray for parsing.
        val result = ByteArray(bytesRead)
        inBuffer.get(result)

        return Result.success(result)
    }

    /**
     * Strips the 12-byte bus packet header and returns the payload.
     */
    fun extractPayload(response: ByteArray): ByteArray =
        response.copyOfRange(BUS_PACKET_HEADER_SIZE, response.size)

    /**
     * Reads the command type from the bus packet header of a response.
     */
    fun getResponseType(response: ByteArray): Int = LibBusHeader.fromByteArray(response).type

    /**
     * Sends a DFU packet and reads the device's response.
     *
     * @param type the bus command type
     * @param payload the data field, sent after the header; its length in
     * 4-byte words goes into the header
     * @param responseSize expected size of the IN answer
     */
    fun dfuTransfer(
        destination: Int,
        type: Int,
        payload: ByteArray,
        responseSize: Int,
        timeout: Long = DEFAULT_DFU_TIMEOUT_MS,
    ): Result<ByteArray> {
        // Unlike config packets, a DFU packet gets no retry, no answer header check and no drain
        // before it is sent.
        val identifier = nextPacketIdentifier()
        // The header counts the payload in 4-byte words: a 256-byte payload gives a size32
        // of 64.
        val packet = LibBusHeader(
            origin = DESTINATION_USB,
            destination = destination,
            identifier = identifier,
            error = false,
            type = type,
            size32 = payload.size / 4,
        ).toByteArray() + payload

        // Recorded before the transfer, so dfuRead logs this identifier even when the transfer
        // fails.
        lastDfuIdentifier = identifier

        // A failure clears the halt on every failed side, not only stalled ones, before the error
        // is converted.
        return clearedOnFailure(
            withOpenedDevice { device ->
                doSingleTransfer(
                    device = device,
                    dataToSend = packet,
                    sizeToRead = responseSize,
                    timeoutMs = timeout,
                )
            },
        )
    }

    /**
     * Reads the IN pipe again without sending anything, and logs whether
     * the answer carries the identifier of the last DFU packet sent.
     */
    fun dfuRead(
        responseSize: Int,
        timeout: Long,
    ): Result<ByteArray> = clearedOnFailure(
        withOpenedDevice { device ->
            val input = inEndpoint
                ?: return@withOpenedDevice Result.failure(IllegalStateException("No IN endpoint"))

            // The answer is not checked; its identifier is only logged next to lastDfuIdentifier.
            val inBuffer = ByteBuffer.allocateDirect(responseSize)
            val readResult = device.bulkTransfer(
                endpoint = input,
                buffer = inBuffer,
                timeoutMs = timeout,
            )

            when (readResult) {
                is TransferResult.Failure -> {
                    Result.failure(BulkTransferException(null, readResult))
                }
                is TransferResult.Success -> {
                    val bytesRead = readResult.nbBytesTransferred
                    // Position back to 0 so get copies the first bytesRead bytes received.
                    inBuffer.position(0)

                    val result = ByteArray(bytesRead)
                    inBuffer.get(result)

                    // If parsing the header throws, the identifier is logged as null and the bytes
                    // are still returned.
                    val responseIdentifier = runCatching {
                        LibBusHeader.fromByteArray(result).identifier
                    }.getOrNull()

                    Logger.info(
                        "Essential DFU answer read again: identifier $responseIdentifier, last sent $lastDfuIdentifier",
                    )

                    Result.success(result)
                }
            }
        },
    )

    /**
     * Reads the IN pipe until it returns nothing, up to [DRAIN_MAX_PACKETS]
     * packets, so that a leftover answer of a previous exchange (see
     * [inMayHoldLateAnswer]) is not taken for the next one.
     */
    fun drainIn() {
        // Reads the opened device directly rather than through withOpenedDevice, so with no device
        // it returns without error.
        val device = openedDeviceFlow.value ?: return
        val input = inEndpoint ?: return
        // Falls back to 64 B when the descriptor gives no packet size.
        val packetSize = input.maxPacketSize().takeIf { it > 0 } ?: DEFAULT_PACKET_SIZE
        // At most 8 reads of one packet each: with 512-byte packets up to 4096 bytes are
        // discarded, and each read waits at most 10 ms.
        repeat(DRAIN_MAX_PACKETS) {
            val inBuffer = ByteBuffer.allocateDirect(packetSize)
            val drainResult = device.bulkTransfer(
                endpoint = input,
                buffer = inBuffer,
                timeoutMs = DRAIN_TIMEOUT_MS,
            )
            // A failed read, such as a timeout when nothing is waiting, ends the drain, and its
            // error is dropped.
            if (drainResult !is TransferResult.Success) return
            Logger.info("Drained ${drainResult.nbBytesTransferred} bytes left in the Essential IN pipe")
        }
    }

    /**
     * On failure, clears the failed pipes unless the device is gone, and
     * converts the error for the caller.
     */
    private fun clearedOnFailure(
        result: Result<ByteArray>,
    ): Result<ByteArray> {
        // A successful result is returned unchanged.
        val error = result.exceptionOrNull() ?: return result
        if (!isDeviceUnavailable(error)) clearFailedPipes(error)
        return Result.failure(asCallerError(error))
    }

    /**
     * BulkTransferException is private, so it is swapped for a plain TransferException with the
     * same transferResult and stack trace; other errors pass through.
     */
    private fun asCallerError(error: Throwable): Throwable =
        if (error is BulkTransferException) {
            TransferException(error.transferResult).also { transferError ->
                transferError.stackTrace = error.stackTrace
            }
        } else {
            error
        }

    /**
     * At least one failure must be non-null, otherwise requireNotNull throws
     * IllegalArgumentException during construction; both callers pass a Failure.
     */
    private class BulkTransferException(
        val writeFailure: TransferResult.Failure?,
        val readFailure: TransferResult.Failure?,
    ) : TransferException(
        requireNotNull(readFailure ?: writeFailure),
    )

    companion object {
        /**
         * Applied to the write and the read separately, so one attempt can take up to 4 s and
         * three attempts about 12 s.
         */
        private const val DEFAULT_TIMEOUT_MS = 2_000L
        /**
         * Counts retries after the first attempt, so 3 attempts in all.
         */
        private const val DEFAULT_RETRIES = 2

        /**
         * Also applied per transfer, so a DFU exchange can wait up to 120 s.
         */
        private const val DEFAULT_DFU_TIMEOUT_MS = 60_000L

        // Size of the bus packet header.
        private const val BUS_PACKET_HEADER_SIZE = 12

        /**
         * Kept short because a read that times out here ends the drain.
         */
        private const val DRAIN_TIMEOUT_MS = 10L
        private const val DRAIN_MAX_PACKETS = 8

        /**
         * Keeps bits 10-0: a wMaxPacketSize of 0x1400 gives 1024.
         */
        private const val MAX_PACKET_SIZE_MASK = 0x07FF
        private const val DEFAULT_PACKET_SIZE = 64

        /**
         * Held in the companion object, so it counts attempts from every instance in the process.
         */
        private val transferCount = AtomicLong()

        internal fun transfersSoFar(): Long = transferCount.get()
    }
}
