/*
 * Firmware update jobs through the SDK's own classes against the stand-in receiver: flashing one
 * chip with dfuStory, updating everything with updateAllStory, and updating one target with
 * updateTargetStory, through each of its gates and one remote update.
 */
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.dfu.DfuException
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateHelper
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget.*
import com.veltanix.sdk.product.essential.dfu.FirmwareChip
import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import com.veltanix.sdk.product.operations.Operation
import java.security.MessageDigest
import kotlin.test.*

class UpdateJobsTest {
    private val stmHeader = FirmwareChip.STM32.headerOffset
    private val nrfHeader = FirmwareChip.NRF52.headerOffset

    private fun StandInRig.version(destination: Int) = run(receiver.fetchGeneralStatusOperation(destination)).softVersion

    /** What every chip holds, to show that a refused update changed nothing. */
    private fun StandInRig.chips() = listOf(2, 3, 6, 10).map {
        // The image is turned into a list because ByteArray equality is by identity, so comparing
        // these triples compares the flashed contents.
        chip(it).let { c -> Triple(c.version, c.appKind, c.launchedImage?.toList()) }
    }

    private fun StandInRig.chip(destination: Int) = hardware.chip(destination)

    /** Runs [operation], which restarts the receiver, and waits for the receiver to be mounted on its next enumeration. */
    private fun StandInRig.restarting(operation: Operation<EssentialReceiver, Unit>) {
        val before = receiver.mountedDevice().value
        run(operation)
        remounted(before)
    }

    @Test
    fun dfuStoryFlashesASignedImageIntoAChipInItsBootloaderAndStopsAtCharacteristicsOtherwise() {
        val rig = StandInRig()
        val image = unsignedImage(nrfHeader, version = 0x09)
        // Command 30 switches only the addressed chip to its bootloader; for a remote it does not
        // restart the receiver, so no remount wait is needed.
        rig.run(rig.receiver.jumpToBootloaderOperation(6))

        assertTrue(rig.run(rig.receiver.dfuStory(image, 6)).isSuccess)

        val launched = assertNotNull(rig.chip(6).launchedImage)
        // The chip's flash holds whole 64-byte pages, so the image is padded up: a 1000-byte image
        // becomes 16 pages, or 1024 bytes.
        val padded = image.copyOf((image.size + 63) / 64 * 64)
        val token = launched.copyOfRange(nrfHeader, nrfHeader + 16)
        val salt = launched.copyOfRange(nrfHeader + 16, nrfHeader + 32)
        assertTrue(token.any { it != 0xAA.toByte() } && salt.any { it != 0xBB.toByte() })
        // Signed for remote A's serial, which the story resolved through the receiver.
        val digest = MessageDigest.getInstance("SHA-256").run {
            // The token is the first 16 bytes of SHA-256 over the serial, the destination byte and
            // the salt.
            update("7000000001".toByteArray()); update(6.toByte()); digest(salt)
        }
        assertContentEquals(digest.copyOf(16), token)
        // Only the 32 signed bytes may differ from the padded image, so they are copied over and
        // everything else must match byte for byte.
        for (at in (nrfHeader until nrfHeader + 32)) padded[at] = launched[at]
        assertContentEquals(padded, launched)

        // Command 31 sets the chip's version from the launched image's byte at header offset + 40,
        // so the 0x09 the image was built with shows up here.
        rig.run(rig.receiver.exitBootloaderOperation(6))
        val status = rig.run(rig.receiver.fetchGeneralStatusOperation(6))
        assertEquals(PhaseVersion.fromByte(0x09), status.softVersion)
        assertEquals(2, status.appKind)

        // Remote B still runs its application: stop accepts WRONG_STATE, characteristics does not.
        val failure = rig.run(rig.receiver.dfuStory(image, 10, "7000000002")).exceptionOrNull()
        assertIs<DfuException>(failure)
        assertTrue(failure.message!!.startsWith("dfu-characteristics failed") && "WRONG_STATE" in failure.message!!, failure.message)
        assertNull(rig.chip(10).launchedImage)
        assertEquals(2, rig.chip(10).appKind)
    }

    @Test
    fun updateAllFlashesStmReceiverNrfAndBothRemotesThenRemounts() {
        val rig = StandInRig()
        val stm = unsignedImage(stmHeader, total = stmHeader + 300, version = 0x06)
        val nrf = unsignedImage(nrfHeader, version = 0x04)

        assertTrue(rig.run(EssentialUpdateHelper(rig.receiver).updateAllStory(stm, nrf)).isSuccess)

        assertSame(rig.receiver, rig.awaitMounted())
        assertEquals(PhaseVersion.fromByte(0x06), rig.version(2))
        for (destination in listOf(3, 6, 10)) assertEquals(PhaseVersion.fromByte(0x04), rig.version(destination), "$destination")
    }

    @Test
    fun updateTargetRefusesEachGateBeforeAnyStepThenUpdatesRemoteA() {
        val rig = StandInRig()
        val helper = EssentialUpdateHelper(rig.receiver)
        val nrfOtherMajor = unsignedImage(nrfHeader, version = 0x04)
        // The story is only built here, not run, so each gate must throw while it is being built,
        // before any command reaches the receiver.
        fun refused(target: EssentialUpdateTarget, image: ByteArray, force: Boolean = false, legacy: Boolean = false, serial: String? = null) =
            runCatching { helper.updateTargetStory(target, image, force, legacy, serial) }.exceptionOrNull()

        val before = rig.chips()
        // Force does not bypass the chip check: an NRF image is refused for the STM.
        val mismatch = refused(RECEIVER_STM, nrfOtherMajor, force = true)
        assertIs<DfuException>(mismatch)
        assertContains(mismatch.message!!, "${RECEIVER_STM.label} needs a ${RECEIVER_STM.chip} image")
        val unreadable = refused(RECEIVER_NRF, ByteArray(2000))
        assertIs<DfuException>(unreadable)
        assertContains(unreadable.message!!, "Pass force")
        // 0x03 is below the STM's seeded version 5, so this is a downgrade.
        val legacy = refused(RECEIVER_STM, unsignedImage(stmHeader, total = stmHeader + 300, version = 0x03))
        assertIs<DfuException>(legacy)
        assertContains(legacy.message!!, "Pass allow-downgrade")
        // Major 4 is refused for a remote while the receiver NRF runs major 3.
        val otherMajor = refused(REMOTE_A, nrfOtherMajor)
        assertIs<DfuException>(otherMajor)
        assertContains(otherMajor.message!!, "receiver NRF runs v3.0")
        val serialForBoth = refused(REMOTES, unsignedImage(nrfHeader, version = 0x03), serial = "7000000001")
        assertIs<IllegalArgumentException>(serialForBoth)
        assertContains(serialForBoth.message!!, "single remote")
        assertEquals(before, rig.chips())

        // Switching the STM restarts the receiver, which then enumerates with the bootloader bit
        // set.
        rig.restarting(rig.receiver.jumpToBootloaderOperation(2))
        val inBootloader = rig.chips()
        val throughApplication = refused(RECEIVER_NRF, unsignedImage(nrfHeader, version = 0x03))
        assertIs<IllegalStateException>(throughApplication)
        assertContains(throughApplication.message!!, "Receiver is in bootloader mode")
        assertEquals(inBootloader, rig.chips())
        rig.restarting(rig.receiver.exitBootloaderOperation(2))

        // 0x83 has bit 7 set (beta) and major 3 in the low six bits, matching the receiver NRF, so
        // it passes every gate; remote B is left untouched.
        assertTrue(rig.run(helper.updateTargetStory(REMOTE_A, unsignedImage(nrfHeader, version = 0x83))).isSuccess)
        assertEquals(PhaseVersion(3, 0, isBeta = true), rig.version(6))
        assertNull(rig.chip(10).launchedImage)
    }
}
