/*
 * Decides which failed DFU attempts are worth retrying, and maps decks and USB version words to
 * DFU values.
 *
 * Builds the update stories that flash firmware into the receiver STM, the receiver NRF and the
 * remotes that are reached through the receiver. The two public builders run their checks eagerly.
 * They read serials and the entry version, parse image headers and throw before any step exists.
 * Only then do they assemble a story from the StoryBuilder extension helpers. Each chip follows
 * the same order: enter the bootloader, wait for it, settle, run the DFU story with one retry,
 * exit the bootloader, confirm the application and settle. Every story ends with a reset, a
 * remount wait and auto-pairing whose failures are ignored.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import com.veltanix.sdk.product.essential.protocol.*
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.product.operations.StoryBuilder
import com.veltanix.sdk.product.operations.storyBuilder
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import com.veltanix.sdk.usb.core.TransferException
import com.veltanix.sdk.usb.core.TransferResult

private const val USB_VERSION_MAJOR_MASK = 0x3F
private const val STM_BOOTLOADER_VERSION_FLAG = 0x8000

/**
 * Returns a predicate that logs every failure under the label before classifying it.
 */
internal fun retryableDfuError(label: String): (Throwable) -> Boolean = { error ->
    Logger.warn("$label DFU attempt failed: ${error.message}")
    isRetryableDfuError(error)
}

/**
 * A null message counts as empty; text matches ignore case, so "crc" or "DFU-CHUNK FAILED" also
 * qualify.
 */
fun isRetryableDfuError(error: Throwable): Boolean {
    val message = error.message.orEmpty()
    return message.contains("CRC", ignoreCase = true) ||
        message.contains("dfu-chunk failed", ignoreCase = true) ||
        error is DfuException ||
        error.isPipeStall()
}

/**
 * Both the pipe error and the overflow result count as a stall.
 */
private fun Throwable.isPipeStall(): Boolean =
    this is TransferException &&
        (transferResult == TransferResult.Failure.ErrorPipe ||
            transferResult == TransferResult.Failure.ErrorOverflow)

// Maps a deck to its DFU destination id.
internal fun DeckId.remoteDestination(): Int =
    when (this) {
        DeckId.A -> DESTINATION_REMOTE_A_NRF
        DeckId.B -> DESTINATION_REMOTE_B_NRF
    }

// Bootloader USB firmware versions set the 0x8000 flag.
internal fun UShort.isBootloaderVersion(): Boolean =
    toInt() and STM_BOOTLOADER_VERSION_FLAG != 0

/**
 * The constructor's receiver is read while a story is being built, and the DFU sub-stories come
 * from it. Operation steps instead act on the receiver that the story hands them when it runs.
 */
class EssentialUpdateHelper(private val receiver: EssentialReceiver) {

    /**
     * Updates the receiver STM when [stmFirmware] is provided, then the
     * receiver NRF and each remote the receiver reports a serial for when
     * [nrfFirmware] is provided. A final reset and pairing follow.
     */
    fun updateAllStory(stmFirmware: ByteArray?, nrfFirmware: ByteArray?): Story<EssentialReceiver, Unit> {
        val receiverSerial = receiver.resolveDeviceSerial(DESTINATION_RECEIVER_STM)
        // Remote serials are only resolved when there is NRF firmware to flash. An empty serial
        // means the remote is skipped below, not that the whole update fails.
        val remoteASerial = if (nrfFirmware != null) receiver.resolveDeviceSerial(DESTINATION_REMOTE_A_NRF) else ""
        val remoteBSerial = if (nrfFirmware != null) receiver.resolveDeviceSerial(DESTINATION_REMOTE_B_NRF) else ""
        // The entry state is captured once, at build time. If the story runs later, the bootloader
        // decision still reflects the state the receiver had when the story was built.
        val statusAtEntry = receiver.infos().version
        val receiverStartsInBootloader = statusAtEntry.isBootloaderVersion()
        // A header that fails to parse gives a null version rather than an error, because this
        // builder applies none of the gates in updateTargetStory. The null reaches
        // waitForStmApplication and turns off its USB fallback.
        val stmImageVersion = stmFirmware?.let { FirmwareImage.parse(it).getOrNull()?.version }

        return storyBuilder("essential-update-all") {
            // Steps are appended in a fixed order: STM first, then the receiver NRF, then remote A
            // and remote B. The closing reset and pairing come last and are always added, even
            // when both firmware arguments are null.
            if (stmFirmware != null) {
                stmUpdateSteps(stmFirmware, receiverSerial, receiverStartsInBootloader, stmImageVersion)
            }
            if (nrfFirmware != null) {
                nrfReceiverUpdateSteps(nrfFirmware, receiverSerial)
                if (remoteASerial.isNotEmpty()) {
                    remoteUpdateSteps(nrfFirmware, DeckId.A, remoteASerial)
                }
                if (remoteBSerial.isNotEmpty()) {
                    remoteUpdateSteps(nrfFirmware, DeckId.B, remoteBSerial)
                }
            }
            finalResetAndPairSteps()
        }
    }

    /**
     * Updates a single [target], checking the image header first: the chip
     * must match the target and an unreadable header is only flashed with
     * [force]. An STM image is gated on its version (see [checkStmVersion]),
     * a remote image on the receiver NRF version (see
     * [checkRemoteMatchesReceiverNrf]).
     *
     * [serialOverride] replaces the serial resolved for the target.
     */
    fun updateTargetStory(
        target: EssentialUpdateTarget,
        firmware: ByteArray,
        force: Boolean = false,
        allowLegacyDowngrade: Boolean = false,
        serialOverride: String? = null,
    ): Story<EssentialReceiver, Unit> {
        // This throws at build time on a chip mismatch, or on a bad header when force is off. It
        // returns null only when force skipped an unreadable header, and every version gate below
        // is then skipped.
        val image = checkImageForTarget(firmware, target, force)
        val statusAtEntry = receiver.infos().version
        val receiverStartsInBootloader = statusAtEntry.isBootloaderVersion()
        // Only the STM can be flashed while the receiver runs its bootloader. Every other target
        // goes through the receiver application, as the message says.
        if (target != EssentialUpdateTarget.RECEIVER_STM && receiverStartsInBootloader) {
            throw IllegalStateException(
                "Receiver is in bootloader mode: update the stm first, ${target.label} is reached through the receiver application"
            )
        }
        return when (target) {
            EssentialUpdateTarget.REMOTE_A,
            EssentialUpdateTarget.REMOTE_B,
            EssentialUpdateTarget.REMOTES -> {
                val decks = when (target) {
                    EssentialUpdateTarget.REMOTE_A -> listOf(DeckId.A)
                    EssentialUpdateTarget.REMOTE_B -> listOf(DeckId.B)
                    else -> listOf(DeckId.A, DeckId.B)
                }
                // For REMOTES, one override would be used for both decks, so an override is
                // refused unless exactly one deck is selected.
                if (serialOverride != null && decks.size != 1) {
                    throw IllegalArgumentException("A serial can only be given when updating a single remote")
                }
                if (image != null) {
                    checkRemoteMatchesReceiverNrf(image.version, force)
                }
                // Serials are resolved eagerly. Without an override, resolveConnectedRemoteSerial
                // throws when a remote reports no serial. So REMOTES fails if either deck is
                // missing, whereas updateAllStory just skips that deck.
                val serials = decks.map { it to (serialOverride ?: resolveConnectedRemoteSerial(it)) }
                storyBuilder("essential-update-${target.label}") {
                    for ((deck, remoteSerial) in serials) {
                        remoteUpdateSteps(firmware, deck, remoteSerial)
                    }
                    finalResetAndPairSteps()
                }
            }
            EssentialUpdateTarget.RECEIVER_STM -> {
                if (image != null) {
                    // This may throw a DfuException for a legacy image. A downgrade by itself only
                    // logs a warning.
                    checkStmVersion(image.version, allowLegacyDowngrade)
                }
                val receiverSerial = serialOverride ?: receiver.resolveDeviceSerial(DESTINATION_RECEIVER_STM)
                storyBuilder("essential-update-stm") {
                    // When force skipped an unreadable header, image is null, so the application
                    // wait gets no version and relies on general status alone.
                    stmUpdateSteps(firmware, receiverSerial, receiverStartsInBootloader, image?.version)
                    finalResetAndPairSteps()
                }
            }
            EssentialUpdateTarget.RECEIVER_NRF -> {
                val receiverSerial = serialOverride ?: receiver.resolveDeviceSerial(DESTINATION_RECEIVER_STM)
                storyBuilder("essential-update-nrf") {
                    nrfReceiverUpdateSteps(firmware, receiverSerial)
                    finalResetAndPairSteps()
                }
            }
        }
    }

    /**
     * Parses the header and applies the chip gate. A bad header fails with a
     * [DfuException] unless [force] is set, which flashes anyway and warns.
     * Returns null when forcing past an unreadable header (version checks are
     * then skipped too).
     */
    private fun checkImageForTarget(
        firmware: ByteArray,
        target: EssentialUpdateTarget,
        force: Boolean,
    ): FirmwareImage? {
        // Inside getOrElse, return null leaves checkImageForTarget itself, because getOrElse is
        // inline. No chip check is then possible.
        val image = FirmwareImage.parse(firmware).getOrElse { cause ->
            if (!force) {
                throw DfuException("${cause.message}. Pass force to flash it anyway")
            }
            Logger.warn("Flashing ${target.label} with an unreadable image header (force): ${cause.message}")
            return null
        }
        // force does not bypass this gate. A header that parses but names another chip always
        // fails.
        if (image.chip != target.chip) {
            throw DfuException(
                "This is a ${image.chip} v${image.version.description()} image, ${target.label} needs a ${target.chip} image"
            )
        }
        return image
    }

    /** STM version gates: a downgrade only warns, and an image below
     * v[BOOTLOADER_JUMP_MIN_MAJOR] is refused unless [allowLegacyDowngrade],
     * since the receiver may not jump back to its bootloader from it. */
    private fun checkStmVersion(imageVersion: PhaseVersion, allowLegacyDowngrade: Boolean) {
        val stmAtEntry = receiver.infos().version
        // While the receiver runs its bootloader, its version is not an application version, so
        // there is nothing to compare a downgrade against.
        if (!stmAtEntry.isBootloaderVersion()) {
            // Only the low byte of the entry version is decoded into a PhaseVersion. Example: an
            // entry major of 5 and an image major of 4 gives the downgrade warning, then passes
            // the gate below.
            val current = PhaseVersion.fromByte(stmAtEntry.toInt() and 0xFF)
            if (imageVersion.major < current.major) {
                Logger.warn("Downgrading the STM from v${current.description()} to v${imageVersion.description()}")
            }
        }
        // This gate looks only at the image. Example: an image of major 3 without
        // allowLegacyDowngrade throws, an image of major 4 passes, whatever the receiver currently
        // runs.
        if (imageVersion.major < BOOTLOADER_JUMP_MIN_MAJOR && !allowLegacyDowngrade) {
            throw DfuException(
                "STM image is v${imageVersion.description()}. Phase Manager only jumps to the bootloader from v$BOOTLOADER_JUMP_MIN_MAJOR, " +
                    "so the receiver may not re-enter it from this firmware and a later update would have to start in bootloader mode. " +
                    "The receiver NRF and the remotes keep their current firmware. Pass allow-downgrade to flash it anyway"
            )
        }
    }

    /** Remotes are only reachable through the receiver NRF's radio link: gate
     * the remote image on the receiver NRF version major. A mismatch or an
     * unreadable NRF version fails unless [force]. */
    private fun checkRemoteMatchesReceiverNrf(remoteImageVersion: PhaseVersion, force: Boolean) {
        // runBlocking is needed because this check is not a suspend function, so the calling
        // thread is blocked while the receiver NRF status is read.
        val nrfAtEntry = runBlocking { receiver.fetchNrfGeneralStatusOperation().execute(receiver, OperationsContext()) }
        nrfAtEntry.onFailure { cause ->
            if (!force) {
                throw DfuException(
                    "Could not read the receiver NRF version to check the remote image (${cause.message}). Pass force to skip this check"
                )
            }
            // When forced past a failed read, this return skips the major comparison entirely.
            return
        }
        val nrfMajor = nrfAtEntry.getOrThrow().softVersion.major
        // Only majors are compared. Example: an image at major 3 passes against an NRF at any 3.x,
        // but fails against 4.x unless forced, and then it only warns.
        if (nrfMajor != remoteImageVersion.major) {
            val message =
                "Remote image is v${remoteImageVersion.description()} but the receiver NRF runs v${nrfAtEntry.getOrThrow().softVersion.description()}. " +
                    "Remotes are only reachable through their radio link to the receiver, which a mismatched NRF version may break"
            if (!force) {
                throw DfuException("$message. Pass force to flash it anyway")
            } else {
                Logger.warn("$message (force)")
            }
        }
    }

    /** A remote counts as connected when the receiver resolves a serial for
     * its address. */
    private fun resolveConnectedRemoteSerial(deck: DeckId): String {
        val remoteAddress = deck.remoteDestination()
        val serial = receiver.resolveDeviceSerial(remoteAddress)
        // An empty serial is taken to mean the remote is absent, and the update throws before any
        // step is built.
        if (serial.isEmpty()) {
            throw IllegalStateException("Remote ${deck.name} is not connected: the receiver reports no serial for it")
        }
        return serial
    }

    /**
     * Adds the STM update flow to the story: enter the bootloader (unless the
     * receiver already runs it) and wait for its USB remount, flash with one
     * retry, then exit the bootloader and wait for the application.
     */
    private fun StoryBuilder<EssentialReceiver, Unit>.stmUpdateSteps(
        stmFirmware: ByteArray,
        receiverSerial: String,
        receiverStartsInBootloader: Boolean,
        imageVersion: PhaseVersion?,
    ) {
        if (receiverStartsInBootloader) {
            // In this branch the step is named and succeeds at once, instead of performing the
            // jump and the remount wait.
            operation("stm-already-bootloader") { _, _ -> Result.success(Unit) }
        } else {
            operation("stm-jump-bootloader") { rcv, _ ->
                rcv.jumpToBootloaderOperation(DESTINATION_RECEIVER_STM).execute(rcv, OperationsContext())
            }
            // The wait watches the USB descriptor, not a status read. It polls every 100 ms for up
            // to 20 s.
            operation("stm-wait-bootloader") { rcv, _ ->
                waitForStmBootloaderRemount(rcv, STM_BOOTLOADER_REMOUNT_TIMEOUT)
            }
        }
        wait(5.seconds, "stm-settle")
        // Only failures accepted by retryableDfuError trigger the second attempt. Any other
        // failure ends the story at this step.
        withRetry("stm-dfu-retry", retryableDfuError("STM"), { it.retryStmDfu() }, 2) {
            // The DFU sub-story is built right away from the constructor's receiver, aimed at
            // destination 2 with the serial resolved before building.
            story(
                receiver.dfuStory(stmFirmware, DESTINATION_RECEIVER_STM, receiverSerial)
            )
        }
        // The image version lets the application wait fall back to the USB descriptor for older
        // images.
        exitStmBootloaderAndWaitForApplication(imageVersion)
        wait(5.seconds, "stm-post-settle")
    }

    private fun StoryBuilder<EssentialReceiver, Unit>.nrfReceiverUpdateSteps(
        nrfFirmware: ByteArray,
        receiverSerial: String,
    ) {
        operation("nrf-jump-bootloader") { rcv, _ ->
            // Skip the jump when the receiver NRF already runs its bootloader
            val kind = rcv.readNrfAppKind()
            if (kind == APP_KIND_BOOTLOADER) {
                Logger.info("Receiver NRF already in bootloader, jump skipped")
                Result.success(Unit)
            } else {
                // Destination 3 is the one this helper uses for the receiver NRF, both here and in
                // the DFU and exit steps below.
                rcv.jumpToBootloaderOperation(DESTINATION_RECEIVER_NRF).execute(rcv, OperationsContext())
            }
        }
        // This wait runs even after a skipped jump. It then returns on its first read that reports
        // appKind 1.
        operation("nrf-wait-bootloader") { rcv, _ ->
            waitForNrfBootloader(rcv, NRF_BOOTLOADER_ENTRY_TIMEOUT)
        }
        wait(5.seconds, "nrf-settle")
        withRetry("nrf-dfu-retry", retryableDfuError("NRF receiver"), { retryNrfReceiverUpdate(it) }, 2) {
            story(
                receiver.dfuStory(nrfFirmware, DESTINATION_RECEIVER_NRF, receiverSerial)
            )
        }
        exitBootloaderAndVerifyApplication(DESTINATION_RECEIVER_NRF, "nrf")
        wait(5.seconds, "nrf-post-settle")
    }

    private fun StoryBuilder<EssentialReceiver, Unit>.remoteUpdateSteps(
        nrfFirmware: ByteArray,
        deck: DeckId,
        remoteSerial: String,
    ) {
        val target = deck.remoteDestination()
        // Step names are built from the deck name. For a deck named A, the steps are
        // remote-a-jump-bootloader, remote-a-settle, remote-a-dfu-retry and so on.
        val tag = "remote-${deck.name.lowercase()}"
        // Unlike the receiver chips, remotes get no bootloader wait. Only the fixed 5 s settle
        // separates the jump from the DFU.
        operation("$tag-jump-bootloader") { rcv, _ ->
            rcv.jumpToBootloaderOperation(target).execute(rcv, OperationsContext())
        }
        wait(5.seconds, "$tag-settle")
        withRetry("$tag-dfu-retry", retryableDfuError("Remote ${deck.name}"), { it.retryRemoteDfu(deck) }, 2) {
            story(
                receiver.dfuStory(nrfFirmware, target, remoteSerial)
            )
        }
        exitBootloaderAndVerifyApplication(target, tag)
        wait(5.seconds, "$tag-post-settle")
    }

    /**
     * Closing sequence: a final reset, a wait for the remount and an automatic
     * pairing, each with its failures ignored (see [ignoreResetBoundaryFailure]).
     */
    private fun StoryBuilder<EssentialReceiver, Unit>.finalResetAndPairSteps() {
        // Each closing step is wrapped so it always succeeds. Once flashing has passed, nothing in
        // the closing sequence can fail the story.
        operation("final-reset") { rcv, _ ->
            ignoreResetBoundaryFailure { resetDeviceStep(rcv) }
        }
        operation("WaitForRemount") { rcv, _ ->
            ignoreResetBoundaryFailure { waitForRemountStep(rcv) }
        }
        operation("auto-pair") { rcv, _ ->
            ignoreResetBoundaryFailure { autoPairingStep(rcv) }
        }
        // This is a fixed pause after pairing, before the story reports completion.
        wait(4.seconds, "final-post-settle")
    }

    /**
     * Runs a closing-sequence [block], turning any failure, returned or
     * thrown, into success.
     */
    private suspend fun ignoreResetBoundaryFailure(block: suspend () -> Result<Unit>): Result<Unit> =
        try {
            val result = block()
            // A success is passed through unchanged. A failure is replaced with success, so the
            // caller never sees a failed Result from here.
            if (result.isFailure) Result.success(Unit) else result
        } catch (_: Throwable) {
            Result.success(Unit)
        }

    /** Exits the bootloader of [target], lets the application boot, then
     * checks that it runs. */
    private fun StoryBuilder<EssentialReceiver, Unit>.exitBootloaderAndVerifyApplication(
        target: Int,
        tag: String,
    ) {
        operation("$tag-exit-bootloader") { rcv, _ ->
            rcv.exitBootloaderOperation(target).execute(rcv, OperationsContext())
        }
        // The fixed 4 s pause lets the application boot before its status is read once. There is
        // no polling here, unlike the STM wait.
        wait(4.seconds, "$tag-exit-settle")
        operation("$tag-app-kind") { rcv, _ ->
            rcv.fetchGeneralStatusOperation(target).execute(rcv, OperationsContext()).mapCatching { status ->
                if (status.appKind != APP_KIND_APP) {
                    throw Exception("$tag did not return to its application (appKind=${status.appKind})")
                }
            }
        }
    }

    /**
     * Exits the STM bootloader and waits for the application to come up (see
     * [waitForStmApplication]).
     */
    private fun StoryBuilder<EssentialReceiver, Unit>.exitStmBootloaderAndWaitForApplication(
        imageVersion: PhaseVersion?,
    ) {
        operation("stm-exit-bootloader") { rcv, _ ->
            rcv.exitBootloaderOperation(DESTINATION_RECEIVER_STM).execute(rcv, OperationsContext())
        }
        // Exiting the STM bootloader is followed by up to 30 s of polling instead of a single
        // fixed read.
        operation("stm-wait-application") { rcv, _ ->
            waitForStmApplication(rcv, STM_APPLICATION_WAIT_TIMEOUT, imageVersion)
        }
    }

    private suspend fun EssentialReceiver.readNrfAppKind(): Int? {
        val general = fetchNrfGeneralStatusOperation(NRF_STATUS_READ_TIMEOUT_MS, 1)
        // Any failure to read collapses to null. The caller treats that as not in the bootloader.
        return general.execute(this, OperationsContext()).getOrNull()?.appKind
    }

    /**
     * Polls the receiver NRF general status until it reports its bootloader
     * (appKind=1), failing after [timeout].
     */
    private suspend fun waitForNrfBootloader(
        receiver: EssentialReceiver,
        timeout: Duration,
    ): Result<Unit> {
        val started = TimeSource.Monotonic.markNow()
        var lastAppKind: Int? = null
        var lastError: Throwable? = null
        // A read of up to 1000 ms plus a 500 ms delay gives about ten attempts within the 15 s
        // budget. The deadline is checked only before each attempt.
        while (started.elapsedNow() < timeout) {
            try {
                val general = receiver.fetchNrfGeneralStatusOperation(NRF_STATUS_READ_TIMEOUT_MS, 0)
                val status = general.execute(receiver, OperationsContext()).getOrThrow()
                // A successful read clears the earlier error. The failure detail therefore names
                // an error only when the final attempt failed, and otherwise names the last
                // appKind.
                lastError = null
                lastAppKind = status.appKind
                if (status.appKind == APP_KIND_BOOTLOADER) {
                    Logger.info("Receiver NRF in bootloader after ${started.elapsedNow().inWholeMilliseconds} ms")
                    return Result.success(Unit)
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that cancelling the story stops the poll instead of
                // being recorded as a read error.
                throw ce
            } catch (t: Throwable) {
                lastError = t
            }
            delay(NRF_BOOTLOADER_POLL_DELAY)
        }
        val detail = when {
            // The last error takes precedence over the last appKind. The detail is empty only when
            // the loop never ran an attempt.
            lastError != null -> ": ${lastError.message ?: lastError}"
            lastAppKind != null -> ". Last appKind=$lastAppKind"
            else -> ""
        }
        return Result.failure(
            Exception(
                "Receiver NRF did not enter its bootloader within ${timeout.inWholeSeconds}s$detail",
                lastError,
            )
        )
    }

    /**
     * Polls the mounted USB device until it reports a bootloader bcdDevice,
     * failing after [timeout].
     */
    private suspend fun waitForStmBootloaderRemount(
        receiver: EssentialReceiver,
        timeout: Duration,
    ): Result<Unit> {
        // The mounted-device holder is fetched once. Its value is read again on every poll, so the
        // loop sees the device being replaced when it remounts.
        val mounted = receiver.mountedDevice()
        val started = TimeSource.Monotonic.markNow()
        while (started.elapsedNow() < timeout) {
            // A missing device, descriptor or bcdDevice compares as not true, so that poll counts
            // as not yet remounted.
            if (mounted.value?.descriptor()?.bcdDevice()?.isBootloaderVersion() == true) {
                return Result.success(Unit)
            }
            delay(USB_REMOUNT_POLL_DELAY)
        }
        return Result.failure(Exception("STM bootloader did not remount within ${timeout.inWholeSeconds}s"))
    }

    /**
     * Polls the STM general status until it reports its application
     * (appKind=2), failing after [timeout]. For images below
     * [GENERAL_STATUS_VERIFY_MIN_MAJOR], a mounted USB application of the
     * image's major is accepted as well (see [isUsbApplication]).
     */
    private suspend fun waitForStmApplication(
        receiver: EssentialReceiver,
        timeout: Duration,
        imageVersion: PhaseVersion?,
    ): Result<Unit> {
        // Example: an image of major 4 enables the fallback, major 5 or above disables it, and a
        // null version disables it as well.
        val usbFallbackVersion = imageVersion?.takeIf { it.major < GENERAL_STATUS_VERIFY_MIN_MAJOR }
        val started = TimeSource.Monotonic.markNow()
        var lastAppKind: Int? = null
        var lastError: Throwable? = null
        while (started.elapsedNow() < timeout) {
            try {
                val general = receiver.fetchGeneralStatusOperation(DESTINATION_RECEIVER_STM)
                val status = general.execute(receiver, OperationsContext()).getOrThrow()
                // As in the NRF wait, a successful read clears the previous error, so the failure
                // detail reflects the final attempt.
                lastError = null
                lastAppKind = status.appKind
                if (status.appKind == APP_KIND_APP) {
                    return Result.success(Unit)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                lastError = t
            }
            // The fallback is checked after every attempt, including failed reads. An application
            // that cannot answer general status can still pass through its descriptor.
            if (usbFallbackVersion != null && isUsbApplication(receiver, usbFallbackVersion)) {
                Logger.warn(
                    "STM v${usbFallbackVersion.description()} did not report appKind=2 " +
                        "over general status; verified by its USB descriptor (application mode, v${usbFallbackVersion.major})"
                )
                return Result.success(Unit)
            }
            delay(STM_APPLICATION_POLL_DELAY)
        }
        val detail = when {
            lastError != null -> ": ${lastError.message ?: lastError}"
            lastAppKind != null -> ". Last appKind=$lastAppKind"
            else -> ""
        }
        return Result.failure(
            Exception(
                "STM did not exit bootloader within ${timeout.inWholeSeconds}s$detail",
                lastError,
            )
        )
    }

    /**
     * True when the mounted USB device is out of its bootloader and the low
     * 6 bits of its bcdDevice match the [version] major.
     */
    private fun isUsbApplication(receiver: EssentialReceiver, version: PhaseVersion): Boolean {
        val descriptor = receiver.mountedDevice().value?.descriptor() ?: return false
        val bcdDevice = descriptor.bcdDevice()
        // Example: a non-bootloader bcdDevice of 0x0104 masks to 4 and matches an image of major
        // 4. A value of 0x0105 masks to 5 and does not match.
        return !bcdDevice.isBootloaderVersion() && (bcdDevice.toInt() and USB_VERSION_MAJOR_MASK) == version.major
    }

    private companion object {
        // Timeout of the receiver NRF general status reads
        const val NRF_STATUS_READ_TIMEOUT_MS = 1000L
        // Lowest STM image major flashed without allowLegacyDowngrade
        const val BOOTLOADER_JUMP_MIN_MAJOR = 4
        // Below this STM image major, the application wait also accepts the
        // USB descriptor
        const val GENERAL_STATUS_VERIFY_MIN_MAJOR = 5

        /**
         * Each wait loop checks its deadline only before an attempt. An attempt that starts just
         * before the deadline can therefore overrun it by one read plus one poll delay.
         */
        private val STM_BOOTLOADER_REMOUNT_TIMEOUT = 20.seconds
        private val STM_APPLICATION_WAIT_TIMEOUT = 30.seconds
        private val USB_REMOUNT_POLL_DELAY = 100.milliseconds
        private val STM_APPLICATION_POLL_DELAY = 500.milliseconds
        private val NRF_BOOTLOADER_ENTRY_TIMEOUT = 15.seconds
        private val NRF_BOOTLOADER_POLL_DELAY = 500.milliseconds
    }
}
