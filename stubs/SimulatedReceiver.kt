/*
 * Stand-in for the USB receiver, which is hardware: its enumerations as USB devices (descriptors,
 * port path, serial), the opened handle's interface claim and bulk transfers, the IN pipe of
 * queued answers, its re-enumeration after a restart, and a fault hook for the transport's error
 * paths. The four chips it carries (SimulatedChip) compute the answers.
 */
package stubs

import com.veltanix.sdk.product.essential.protocol.LibBusHeader
import com.veltanix.sdk.usb.core.TransferResult
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor
import java.nio.ByteBuffer
import kotlin.concurrent.thread

private class Endpoint(private val input: Boolean) : UsbEndpointDescriptor {
    override fun isIn() = input
    override fun wMaxPacketSize() = 64
}

private object VendorInterface : UsbInterfaceDescriptor {
    private val endpoints = listOf(Endpoint(false), Endpoint(true))
    override fun bInterfaceClass() = 0xFF.toByte()
    override fun bInterfaceSubClass() = 0xFF.toByte()
    override fun bInterfaceProtocol() = 0xFF.toByte()
    override fun endpoints() = endpoints
}

/**
 * The receiver: chips at destinations 2 (STM, whose serial is [serial]), 3 (receiver NRF, same
 * serial), 6 and 10 (remote A and B NRF; a null serial leaves that remote out). Versions are
 * firmware version bytes. Plug it with [plugInto].
 */
class SimulatedReceiver(
    /** USB serial string, also the STM's and receiver NRF's serial (digits, at most 10). */
    val serial: String = "1234567890",
    /** Hub port path given to the next enumerations. */
    @Volatile var portPath: List<UShort> = listOf(1u, 4u),
    stmVersion: Int = 5,
    nrfVersion: Int = 3,
    remoteVersion: Int = 3,
    remoteASerial: String? = "7000000001",
    remoteBSerial: String? = "7000000002",
    private val vendorId: Short = 0x00F1,
    private val productId: Short = 0x01F1,
) {
    internal val lock = Any()

    /** True from any config write but the save command until the next save. */
    @Volatile
    var unsavedChanges = false
        internal set

    /** Delay before the receiver comes back after a reset or a bootloader switch of the STM. */
    @Volatile
    var reenumerationDelayMs = 500L

    /** The current enumeration, null while the receiver is off the bus. */
    @Volatile
    var device: UsbDevice? = null
        private set

    /** The chips by bus destination. */
    val chips: Map<Int, SimulatedChip> = buildMap {
        put(2, SimulatedChip(2, serial, stmVersion, this@SimulatedReceiver))
        put(3, SimulatedChip(3, serial, nrfVersion, this@SimulatedReceiver))
        remoteASerial?.let { put(6, SimulatedChip(6, it, remoteVersion, this@SimulatedReceiver)) }
        remoteBSerial?.let { put(10, SimulatedChip(10, it, remoteVersion, this@SimulatedReceiver)) }
    }

    private var engine: SimulatedUsbEngine? = null
    private var generation = 0
    private val answers = ArrayDeque<Answer>()
    private var failuresLeft = 0
    private var failure: TransferResult.Failure = TransferResult.Failure.ErrorTimeout
    private var failureKeepsAnswer = true

    init {
        chips.values.forEach { it.loadSeed() }
    }

    /** The chip at bus [destination] (2, 3, 6 or 10). */
    fun chip(destination: Int): SimulatedChip = chips.getValue(destination)

    /** Answers waiting in the IN pipe. */
    val pendingAnswers: Int
        get() = synchronized(lock) { answers.size }

    /** Plugs the receiver into [engine] as a new enumeration. */
    fun plugInto(engine: SimulatedUsbEngine) = synchronized(lock) {
        unplug()
        this.engine = engine
        enumerate()
    }

    /** Takes the receiver off its engine for good (until plugged again). */
    fun unplug() = synchronized(lock) {
        generation++
        leave()
        engine = null
    }

    /**
     * Makes the next [count] IN reads fail with [failure]. Unless [answerArrivesLate] is false,
     * the answer each would have taken stays queued and a later read gets it.
     */
    fun failNextReads(
        count: Int,
        failure: TransferResult.Failure = TransferResult.Failure.ErrorTimeout,
        answerArrivesLate: Boolean = true,
    ) = synchronized(lock) {
        failuresLeft = count
        this.failure = failure
        failureKeepsAnswer = answerArrivesLate
    }

    private fun enumerate() {
        val enumeration = Enumeration()
        device = enumeration
        engine?.plug(enumeration)
    }

    private fun leave() {
        device?.let { engine?.unplug(it) }
        device = null
        answers.clear()
    }

    private fun restart() {
        leave()
        val restartOf = ++generation
        thread(isDaemon = true, name = "stand-in receiver restart") {
            Thread.sleep(reenumerationDelayMs)
            synchronized(lock) { if (restartOf == generation && engine != null) enumerate() }
        }
    }

    private fun receive(packet: ByteArray) {
        if (packet.size < LibBusHeader.HEADER_SIZE) return
        val header = LibBusHeader.fromByteArray(packet)
        chips[header.destination]?.handle(header, packet)?.let { answers.addLast(it) }
    }

    private fun readIn(buffer: ByteBuffer): TransferResult {
        if (failuresLeft > 0) {
            failuresLeft--
            if (!failureKeepsAnswer) answers.removeFirstOrNull()
            return failure
        }
        val answer = answers.removeFirstOrNull() ?: return TransferResult.Failure.ErrorTimeout
        val size = minOf(buffer.remaining(), answer.bytes.size)
        buffer.put(answer.bytes, 0, size)
        if (size < answer.bytes.size) {
            answers.addFirst(Answer(answer.bytes.copyOfRange(size, answer.bytes.size), answer.restarts))
        } else if (answer.restarts) {
            restart()
        }
        return TransferResult.Success(size)
    }

    /** One enumeration of the receiver on the bus; a restart makes a new one. */
    inner class Enumeration internal constructor() : UsbDevice {
        private val ports = portPath.toList()
        private val descriptor = object : UsbDeviceDescriptor {
            private val bcd = chip(2).let { (it.version and 0xFF) or (if (it.appKind == 1) 0x8000 else 0) }.toUShort()
            override fun idVendor() = vendorId
            override fun idProduct() = productId
            override fun bcdDevice() = bcd
        }

        override fun descriptor(): UsbDeviceDescriptor = descriptor
        override fun portNumbers() = ports
        override fun interfaces(): List<UsbInterfaceDescriptor> = listOf(VendorInterface)
        override fun serialNumber() = serial

        private var opened: Handle? = null

        /** Whether the last handle opened on this enumeration has the vendor interface claimed. */
        val vendorInterfaceClaimed get() = opened?.claimed == true

        internal fun open(): UsbOpenedDevice = Handle(this).also { opened = it }
    }

    private inner class Handle(private val enumeration: Enumeration) : UsbOpenedDevice {
        private var closed = false

        @Volatile
        var claimed = false

        private val gone get() = closed || device !== enumeration

        override fun claimInterface(usbInterface: UsbInterfaceDescriptor) {
            claimed = true
        }

        override fun releaseInterface(usbInterface: UsbInterfaceDescriptor) {
            claimed = false
        }

        override fun bulkTransfer(endpoint: UsbEndpointDescriptor, buffer: ByteBuffer, timeoutMs: Long): TransferResult =
            synchronized(lock) {
                when {
                    gone -> TransferResult.Failure.ErrorNoDevice
                    !claimed -> TransferResult.Failure.ErrorPipe
                    endpoint.isIn() -> readIn(buffer)
                    else -> ByteArray(buffer.remaining()).also { buffer.get(it); receive(it) }
                        .let { TransferResult.Success(it.size) }
                }
            }

        override fun clearHalt(endpoint: UsbEndpointDescriptor): TransferResult = synchronized(lock) {
            if (gone) TransferResult.Failure.ErrorNoDevice else TransferResult.Success(0)
        }

        override fun close() = synchronized(lock) { closed = true }
    }
}
