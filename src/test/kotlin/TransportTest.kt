/*
 * The transport's rules through the bulk module of a receiver mounted on the stand-in, whose fault
 * hook fails IN reads: a retry after a timed-out read (its late answer drained) or a stall, the last failure
 * after every attempt, a departed device, and a DFU chunk sent again after its answer timed out.
 */
import com.veltanix.sdk.product.UsbProductModuleInterface.NoOpenDeviceException
import com.veltanix.sdk.product.essential.EssentialBulkModule
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.dfu.FirmwareChip
import com.veltanix.sdk.usb.core.TransferException
import com.veltanix.sdk.usb.core.TransferResult.Failure.*
import kotlin.concurrent.thread
import kotlin.test.*
import stubs.SimulatedReceiver
import stubs.SimulatedUsbEngine

class TransportTest {
    private val rig = StandInRig()
    private val receiver = rig.receiver

    /** Runs [block] and returns how many send-and-read attempts the bulk module made. */
    private fun attempts(block: () -> Unit): Long {
        val before = EssentialBulkModule.transfersSoFar()
        block()
        return EssentialBulkModule.transfersSoFar() - before
    }

    @Test
    fun aFailedReadIsRetriedAfterDrainingATimedOutAnswerOrAStall() {
        rig.hardware.failNextReads(1, ErrorTimeout)
        assertEquals(2, attempts { assertEquals(1, rig.run(receiver.fetchGeneralStatusOperation(2)).deviceKind) })
        // The first attempt's answer arrived late and was drained, not taken for a later one.
        assertEquals(0, rig.hardware.pendingAnswers)
        assertEquals(2, rig.run(receiver.fetchNrfGeneralStatusOperation()).deviceKind)

        rig.hardware.failNextReads(1, ErrorPipe, answerArrivesLate = false)
        assertEquals(2, attempts { assertEquals(3, rig.run(receiver.fetchGeneralStatusOperation(6)).deviceKind) })
        assertEquals(0, rig.hardware.pendingAnswers)
    }

    @Test
    fun aFailureOnEveryAttemptReturnsItAfterMaxRetriesPlusOneAttempts() {
        rig.hardware.failNextReads(100, ErrorOverflow)
        val count = attempts {
            val error = receiver.bulkModule.readConfigPacket(2, 1, 3, 32, timeout = 50, retry = 3).exceptionOrNull()
            assertIs<TransferException>(error)
            assertEquals(ErrorOverflow, error.transferResult)
        }
        assertEquals(4, count)
    }

    @Test
    fun aDepartedDeviceFailsAtOnceWithoutRetrying() {
        // Mounted by hand, with no registry to unmount it: its handle answers that the device is gone.
        val hardware = SimulatedReceiver().apply { plugInto(SimulatedUsbEngine()) }
        val orphan = EssentialReceiver(SimulatedUsbEngine()).apply { mount(hardware.device!!) }
        hardware.unplug()
        assertEquals(1, attempts {
            val error = orphan.bulkModule.readConfigPacket(2, 1, 3, 32, timeout = 50, retry = 5).exceptionOrNull()
            assertEquals(ErrorNoDevice, assertIs<TransferException>(error).transferResult)
        })

        // Unmounted by the registry: no device is open, and nothing is sent.
        rig.hardware.unplug()
        rig.awaitUnmounted()
        assertEquals(0, attempts {
            assertIs<NoOpenDeviceException>(runCatching { rig.run(receiver.fetchGeneralStatusOperation(2, 50, 5)) }.exceptionOrNull())
        })
    }

    @Test
    fun aDfuChunkWhoseAnswerTimesOutIsSentAgainAndTheStoryCompletes() {
        val header = FirmwareChip.NRF52.headerOffset
        val image = unsignedImage(header, version = 0x05)
        rig.run(receiver.jumpToBootloaderOperation(3))
        val story = receiver.dfuStory(image, 3, rig.hardware.serial)
        // The receiver NRF's erase is followed by a 5 s wait: the fault is armed then, so the
        // first chunk's answer is the one that times out.
        val armer = thread { Thread.sleep(2_500); rig.hardware.failNextReads(1, ErrorTimeout) }
        val chunks = (image.size + 63) / 64
        assertEquals(chunks + 7L, attempts { assertTrue(rig.run(story).isSuccess) })
        armer.join()

        val launched = assertNotNull(rig.hardware.chip(3).launchedImage)
        assertContentEquals(image.copyOfRange(header + 32, image.size), launched.copyOfRange(header + 32, image.size))
        assertEquals(0, rig.hardware.pendingAnswers)
    }
}
