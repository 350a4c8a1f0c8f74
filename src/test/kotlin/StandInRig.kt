/*
 * Joins a stand-in receiver to the SDK as a caller does (engine, registry, the receiver it makes),
 * notes whether the interface was claimed whenever a device is shown as mounted, and builds
 * unsigned firmware images, for the tests.
 */
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.EssentialReceiverRegistry
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.usb.core.UsbDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.SimulatedReceiver
import stubs.SimulatedUsbEngine

class StandInRig(
    val hardware: SimulatedReceiver = SimulatedReceiver(),
    removeAfter: Duration = 10.seconds,
) {
    val engine = SimulatedUsbEngine()
    val registry = EssentialReceiverRegistry(engine, removeAfter)
    val receiver: EssentialReceiver

    /** For each device the receiver showed as mounted, whether its vendor interface was claimed then. */
    val claimedWhenShown = mutableListOf<Boolean>()

    init {
        // Unconfined, the watch runs inside the registry's own publication, before what follows it.
        CoroutineScope(Dispatchers.Unconfined).launch {
            registry.products.first { it.isNotEmpty() }.single().mountedDevice().collect { device ->
                if (device != null) claimedWhenShown += (device as SimulatedReceiver.Enumeration).vendorInterfaceClaimed
            }
        }
        hardware.plugInto(engine)
        receiver = awaitMounted()
    }

    /** The registry's one receiver, once it is mounted on the hardware's current enumeration. */
    fun awaitMounted(): EssentialReceiver = runBlocking {
        withTimeout(5.seconds) {
            registry.products.first { it.isNotEmpty() }.single()
                .also { receiver -> receiver.mountedDevice().first { it != null && it === hardware.device } }
        }
    }

    /** The receiver's mounted device once it is another enumeration than [before]. */
    fun remounted(before: UsbDevice?): UsbDevice = runBlocking {
        withTimeout(5.seconds) { receiver.mountedDevice().first { it != null && it !== before } }!!
    }

    /** Waits until the receiver has no mounted device. */
    fun awaitUnmounted() = runBlocking {
        withTimeout(5.seconds) { receiver.mountedDevice().first { it == null } }
    }

    /** Runs [operation] on the receiver and returns its value, or throws its failure. */
    fun <T> run(operation: Operation<EssentialReceiver, T>): T =
        runBlocking { operation.execute(receiver, OperationsContext()).getOrThrow() }

    /** Runs [story] on the receiver. */
    fun run(story: Story<EssentialReceiver, Unit>): Result<Unit> =
        runBlocking { story.execute(receiver, OperationsContext()) }
}

/** An unsigned image whose header sits at [header]: token and salt placeholders, size, [version]. */
fun unsignedImage(header: Int, total: Int = header + 100, version: Int = 0x07): ByteArray {
    val data = ByteArray(total) { 0x11 }
    data.fill(0xAA.toByte(), header, header + 16)
    data.fill(0xBB.toByte(), header + 16, header + 32)
    ByteBuffer.wrap(data, header + 32, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(total - (header + 40))
    data[header + 40] = version.toByte()
    return data
}
