/*
 * Rule tests of the firmware update: image header parsing, bootloader status checks and parsing,
 * the DFU packet encoders, one page's send with late answers and resends, the running CRC, the
 * retryable-error rule and image signing.
 */
import com.veltanix.sdk.product.essential.dfu.*
import com.veltanix.sdk.product.essential.dfu.BootloaderError.*
import com.veltanix.sdk.product.essential.protocol.crc32
import com.veltanix.sdk.usb.core.TransferException
import com.veltanix.sdk.usb.core.TransferResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.test.*

class DfuRulesTest {
    // Each Int keeps only its low 8 bits, so 0xFF becomes the byte -1 and table entries above 0x7F
    // can be written as they appear on the wire.
    private fun hex(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    // The header offset each chip's images use.
    private val chipsAtOffsets = listOf(FirmwareChip.STM32 to 0x1C8, FirmwareChip.NRF52 to 0x400)

    // Every status built here is in WAITING_WRITE_PAGE with zero delay and zero step CRC, so a
    // test varies only the error, the page count and the two flags.
    private fun status(error: BootloaderError = NO_ERROR, pages: Int = 0, crc: Boolean = true, signature: Boolean = true) =
        BootloaderStatus(error, BootloaderState.WAITING_WRITE_PAGE, pages, crc, signature, 0, 0L)

    @Test
    fun firmwareImageIsFoundAtEachChipHeaderAndRejectedWhenAnyPartIsWrong() {
        for ((chip, header) in chipsAtOffsets) {
            // The same chip-independent image builder is placed at each chip's header offset, and
            // parse must report the chip that offset belongs to.
            val image = FirmwareImage.parse(unsignedImage(header, version = 0x83)).getOrThrow()
            assertEquals(chip, image.chip)
            assertEquals(60, image.applicationSize)
            assertEquals("3.0 beta", image.version.description())

            val broken = listOf(
                unsignedImage(header).also { it[header + 15] = 0 },            // token placeholder
                unsignedImage(header).also { it[header + 31] = 0 },            // salt placeholder
                unsignedImage(header).also { it[header + 32]++ },              // size
                unsignedImage(header, total = header + 41).copyOf(header + 40), // too short for the version
            )
            // Every damaged variant must fail with a DfuException, not just any failure; the chip
            // name labels which loop pass broke.
            for (data in broken) assertIs<DfuException>(FirmwareImage.parse(data).exceptionOrNull(), "$chip")
        }
    }

    @Test
    fun requireValidAcceptsOnlyAllowedErrorsAndRequestedFlagsReportingTheErrorFirst() {
        val ok = status()
        // A passing status is returned as the very same object, so callers can chain on the
        // result.
        assertSame(ok, ok.requireValid("s", requireCrc = true, requireSignature = true))
        status(PAGE_ALREADY_WRITTEN).requireValid("s")
        status(crc = false, signature = false).requireValid("s")
        // WRONG_STATE passes only when acceptWrongState is set; the next lines show it fails
        // otherwise and that the flag does not widen to other errors such as CONTROL_WRONG_CRC.
        status(WRONG_STATE).requireValid("s", acceptWrongState = true)

        assertFailsWith<DfuException> { status(WRONG_STATE).requireValid("s") }
        assertFailsWith<DfuException> { status(CONTROL_WRONG_CRC).requireValid("s", acceptWrongState = true) }
        assertFailsWith<DfuException> { status(crc = false).requireValid("s", requireCrc = true) }
        assertFailsWith<DfuException> { status(signature = false).requireValid("s", requireSignature = true) }

        val both = status(CONTROL_WRONG_SIGNATURE, crc = false, signature = false)
        val error = assertFailsWith<DfuException> { both.requireValid("erase", requireCrc = true, requireSignature = true) }
        // With the error and both missing flags present at once, a single DfuException carries the
        // step name and the whole status.
        assertEquals("erase failed: $both", error.message)
    }

    @Test
    fun bootloaderStatusReadsTwelveBytesAndTheFlexibleParserDefaultsMissingFields() {
        // The status starts at offset 2 and fills the remaining twelve bytes, so reading from
        // offset 3 leaves eleven and the strict parser throws.
        val bytes = hex(9, 9, 0x8A, 3, 0x34, 0x12, 1, 0, 0xE8, 0x03, 0xFF, 0xFF, 0xFF, 0xFF)
        val full = BootloaderStatus(CONTROL_WRONG_CRC, BootloaderState.WAITING_WRITE_PAGE, 0x1234, true, false, 1000, 0xFFFFFFFFL)
        assertEquals(full, bytes.parseBootloaderStatus(offset = 2))
        assertEquals(full, bytes.parseBootloaderStatusFlexible(offset = 2))
        assertFailsWith<IllegalArgumentException> { bytes.parseBootloaderStatus(offset = 3) }

        // Truncating to nine bytes leaves seven after the offset: the flexible parser keeps the
        // leading fields and zeroes the delay and step CRC, while five bytes also lose the page
        // count and CRC flag.
        assertEquals(full.copy(nextMsDelay = 0, crcStepByStep = 0), bytes.copyOf(9).parseBootloaderStatusFlexible(offset = 2))
        assertEquals(
            full.copy(nbPageWritten = 0, crcIsValid = false, nextMsDelay = 0, crcStepByStep = 0),
            bytes.copyOf(5).parseBootloaderStatusFlexible(offset = 2),
        )
        // An empty array yields IDLE with NO_ERROR and every number and flag zero or false.
        assertEquals(
            BootloaderStatus(NO_ERROR, BootloaderState.IDLE, 0, false, false, 0, 0),
            ByteArray(0).parseBootloaderStatusFlexible(),
        )
    }

    @Test
    fun dfuPacketsKeepTheirLayouts() {
        // The page id 0x1234 is written low byte first, and the CRC 0xDEADBEEF likewise becomes EF
        // BE AD DE.
        assertContentEquals(hex(0x34, 0x12, 4, 0), encodeDfuOperation(DfuOperationType.ASK_WRITE_PAGE, 0x1234))
        // The size keeps its low 16 bits: 70000 = 0x11170.
        assertContentEquals(
            hex(0x70, 0x11, 0, 0, 0xEF, 0xBE, 0xAD, 0xDE, 0, 0, 0, 0),
            encodeDfuCharacteristics(70000, 0xDEADBEEFL),
        )
        val chunk = ByteArray(64) { (it + 1).toByte() }
        // A chunk packet is the chunk id low byte first, six zero bytes, then the 64 data bytes; a
        // 63-byte chunk is refused.
        assertContentEquals(hex(2, 1, 0, 0, 0, 0, 0, 0) + chunk, encodeDfuChunk(0x0102, chunk))
        assertFailsWith<IllegalArgumentException> { encodeDfuChunk(0, ByteArray(63)) }
    }

    @Test
    fun pageSendSkipsAtMostTwoLateAnswers() {
        // Counts how many extra reads one page send needed; drain and pause fail the test, so
        // these cases must never take the failure path.
        fun page(send: BootloaderStatus, reads: List<BootloaderStatus>): Pair<BootloaderStatus, Int> {
            var count = 0
            val result = sendDfuPage(
                pageId = 5,
                send = { Result.success(send) },
                readAgain = { Result.success(reads[count++]) },
                drain = { fail("no drain without a failure") },
                pause = { fail("no pause without a failure") },
            )
            return result.getOrThrow() to count
        }
        // An acceptable answer counting no more than pageId pages belongs to an earlier chunk.
        assertEquals(status(pages = 6) to 1, page(status(pages = 5), listOf(status(pages = 6))))
        // Send answer and both rereads count 3 pages, not more than page 5, so all look late;
        // after two rereads the third answer is returned as is, leaving one of the three prepared
        // reads unused.
        val late = status(PAGE_ALREADY_WRITTEN, pages = 3)
        assertEquals(late to 2, page(status(pages = 5), List(3) { late }))
        // An error answer is never late.
        assertEquals(status(WRONG_PAGE_INDEX, pages = 2) to 0, page(status(WRONG_PAGE_INDEX, pages = 2), emptyList()))
    }

    @Test
    fun pageSendResendsAfterResendableFailuresUntilTheWindowElapses() {
        // The fake clock only moves when pause runs, by one second each time, so the resend window
        // is measured in pauses.
        var clock = 0L
        val events = mutableListOf<String>()
        var sends = 0
        fun send(answers: List<Result<BootloaderStatus>>, window: Duration = 5.seconds) = sendDfuPage(
            pageId = 0,
            send = { events += "send"; answers[minOf(sends++, answers.size - 1)] },
            readAgain = { fail("no late answer here") },
            drain = { events += "drain" },
            pause = { events += "pause"; clock += 1_000 },
            nowMs = { clock },
            resendWindow = window,
        )
        fun failure(kind: TransferResult.Failure) = Result.failure<BootloaderStatus>(TransferException(kind))

        val answered = send(
            listOf(failure(TransferResult.Failure.ErrorPipe), failure(TransferResult.Failure.ErrorOverflow), Result.success(status(pages = 1))),
        )
        assertEquals(status(pages = 1), answered.getOrThrow())
        // Each pipe or overflow failure is followed by a pause, then a drain, then a new send,
        // until a status arrives.
        assertEquals(listOf("send", "pause", "drain", "send", "pause", "drain", "send"), events)

        // Failures at 0, 1, ..., 5 s: the one at 5 s reaches the 5 s window and is returned.
        events.clear(); clock = 0; sends = 0
        val timedOut = send(listOf(failure(TransferResult.Failure.ErrorTimeout)))
        assertEquals(TransferResult.Failure.ErrorTimeout, (timedOut.exceptionOrNull() as TransferException).transferResult)
        // Six sends and five drains: the last failure ends the loop without a drain.
        assertEquals(6, events.count { it == "send" })
        assertEquals(5, events.count { it == "drain" })

        for (error in listOf(TransferException(TransferResult.Failure.ErrorNoDevice), IllegalStateException("x"))) {
            events.clear(); sends = 0
            // A vanished device or any non-transfer error comes back as the same object after one
            // send, with no pause or drain.
            assertSame(error, send(listOf(Result.failure(error))).exceptionOrNull())
            assertEquals(listOf("send"), events)
        }
    }

    @Test
    fun runningCrcReportsOnlyTheFirstDivergentChunkUntilReset() {
        val a = ByteArray(64) { it.toByte() }
        val b = ByteArray(64) { (it * 3).toByte() }
        val crc = DfuRunningCrc()
        // add returns true only for the first chunk whose expected CRC differs; chunk 2 also
        // mismatches but returns false because chunk 1 is already recorded.
        assertFalse(crc.add(0, a, crc32(a)))
        assertTrue(crc.add(1, b, 0L))
        assertFalse(crc.add(2, a, 0L))
        assertEquals(1, crc.firstDivergentChunk)
        // The running value covers every added chunk's bytes regardless of mismatches.
        assertEquals(crc32(a + b + a), crc.value)

        // reset clears both the value and the recorded chunk, so the next mismatch, chunk 3, is
        // reported again.
        crc.reset()
        assertEquals(0L, crc.value)
        assertNull(crc.firstDivergentChunk)
        assertTrue(crc.add(3, a, 0L))
        assertEquals(3, crc.firstDivergentChunk)
    }

    @Test
    fun retryableDfuErrorsAreCrcOrChunkMessagesDfuExceptionsAndStalls() {
        // The chunk message matches in upper case too, and a DfuException counts whatever its
        // message says.
        val retryable = listOf(
            Exception("chunk crc mismatch"), Exception("DFU-CHUNK FAILED at 3"), DfuException("stop refused"),
            TransferException(TransferResult.Failure.ErrorPipe), TransferException(TransferResult.Failure.ErrorOverflow),
        )
        val final = listOf(
            TransferException(TransferResult.Failure.ErrorTimeout), TransferException(TransferResult.Failure.ErrorNoDevice),
            IllegalStateException("boom"), Exception(),
        )
        for (error in retryable) assertTrue(isRetryableDfuError(error), "$error")
        for (error in final) assertFalse(isRetryableDfuError(error), "$error")
    }

    @Test
    fun signerWritesSaltAndTokenForTheSerialAndLeavesOtherImagesAlone() {
        // Uses the NRF52 offset, 0x400.
        val (_, header) = chipsAtOffsets.last()
        val image = unsignedImage(header)
        val original = image.copyOf()

        assertIs<DfuException>(FirmwareSigner.signFirmware(image, 6, "12AB5678").exceptionOrNull())

        // The surrounding spaces are dropped before hashing, since the expected token is computed
        // from the bare digits.
        val signed = FirmwareSigner.signFirmware(image, 6, " 123456789 ").getOrThrow()
        // Signing works on a copy; the caller's array is unchanged.
        assertContentEquals(original, image)
        val salt = signed.copyOfRange(header + 16, header + 32)
        val token = MessageDigest.getInstance("SHA-256").run {
            update("123456789".toByteArray(Charsets.US_ASCII))
            update(6.toByte())
            digest(salt)
        }.copyOf(16)
        assertContentEquals(token, signed.copyOfRange(header, header + 16))
        assertContentEquals(original.copyOfRange(0, header), signed.copyOfRange(0, header))
        assertContentEquals(original.copyOfRange(header + 32, original.size), signed.copyOfRange(header + 32, signed.size))
        // Once both placeholders are filled, the signed image no longer parses as unsigned.
        assertTrue(FirmwareImage.parse(signed).isFailure)

        val plain = ByteArray(600) { it.toByte() }
        // An image without a recognisable header is returned byte for byte unchanged.
        assertContentEquals(plain, FirmwareSigner.signFirmware(plain, 2, "123456789").getOrThrow())
    }
}
