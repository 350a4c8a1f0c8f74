/*
 * Stand-in for one chip of the receiver or of a remote, which are hardware: its firmware state,
 * its config zones with their seed values, the commands written to them, and its bootloader's DFU
 * state machine. Every answer is computed from the request and from what the chip holds.
 */
package stubs

import com.veltanix.sdk.product.essential.dfu.BootloaderError
import com.veltanix.sdk.product.essential.dfu.BootloaderState
import com.veltanix.sdk.product.essential.dfu.FirmwareChip
import com.veltanix.sdk.product.essential.protocol.ConfigPacketHeader
import com.veltanix.sdk.product.essential.protocol.LibBusHeader
import com.veltanix.sdk.product.essential.protocol.crc16
import com.veltanix.sdk.product.essential.protocol.crc32Incremental
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val ZONE_BYTES = 128 * 4
private const val STM = 2
private const val APP = 2
private const val BOOTLOADER = 1
private const val PAGE = 64

/** An answer waiting in the IN pipe; [restarts] makes the receiver re-enumerate once it is read. */
internal class Answer(val bytes: ByteArray, val restarts: Boolean = false)

/**
 * One chip at bus [destination]: 2 the receiver STM, 3 the receiver NRF, 6 and 10 the NRF of
 * remote A and B. Its receiver drives it under the receiver's lock.
 */
class SimulatedChip internal constructor(
    /** Bus destination of the chip. */
    val destination: Int,
    /** Serial the chip reports in its general status (digits, at most 10). */
    val serial: String,
    version: Int,
    private val receiver: SimulatedReceiver,
) {
    /** Firmware version byte (major in the low 6 bits, bit 7 beta); set from the launched image on exit bootloader. */
    @Volatile
    var version: Int = version

    /** 2 while the application runs, 1 while the bootloader runs. */
    @Volatile
    var appKind: Int = APP

    /** The image the bootloader last launched, or null. */
    @Volatile
    var launchedImage: ByteArray? = null
        private set

    private val zones = HashMap<Int, ByteArray>()
    private var calibrationReads = 0
    private var dfuState = BootloaderState.IDLE
    private var chunkCount = 0
    private var expectedCrc = 0L
    private var flash = ByteArray(0)
    private var pagesWritten = 0
    private var runningCrc = 0L
    private var crcValid = false
    private var signatureValid = false

    /** A copy of [length] bytes of config [zone] from [register], as a read would give them (and counted as one). */
    fun registers(zone: Int, register: Int, length: Int): ByteArray = synchronized(receiver.lock) {
        refresh(zone)
        zone(zone).copyOfRange(register * 4, register * 4 + length)
    }

    internal fun handle(header: LibBusHeader, packet: ByteArray): Answer? = when (header.type) {
        1, 3 -> if (packet.size >= 12) config(header, packet) else null
        10, 11, 12 -> dfu(header, packet.copyOfRange(4, packet.size))
        else -> null
    }

    /** Puts every register back to its seed value. */
    internal fun loadSeed() {
        zones.clear()
        when (destination) {
            STM -> seedStm()
            6, 10 -> seedRemoteStats()
        }
    }

    private fun zone(id: Int) = zones.getOrPut(id) { ByteArray(ZONE_BYTES) }

    private fun at(zone: Int, register: Int): ByteBuffer =
        ByteBuffer.wrap(zone(zone)).order(ByteOrder.LITTLE_ENDIAN).position(register * 4)

    private fun reply(header: LibBusHeader, type: Int, error: Boolean, size32: Int) =
        LibBusHeader(header.destination, header.origin, header.identifier, error, type, size32).toByteArray()

    private fun config(header: LibBusHeader, packet: ByteArray): Answer {
        val config = ConfigPacketHeader.fromByteArray(packet, LibBusHeader.HEADER_SIZE)
        val read = header.type == 3
        val length = config.size * 4
        val start = config.zoneOffset * 4
        val data = if (read) ByteArray(0) else packet.copyOfRange(12, minOf(packet.size, 12 + length))
        if (start + length > ZONE_BYTES || !read && (data.size != length || crc16(data) != config.crc)) {
            return Answer(reply(header, if (read) 4 else 2, true, 0))
        }
        var restarts = false
        val body = if (read) {
            refresh(config.zoneIdentifier)
            zone(config.zoneIdentifier).copyOfRange(start, start + length)
        } else {
            data.copyInto(zone(config.zoneIdentifier), start)
            receiver.unsavedChanges = true
            restarts = command(config.zoneIdentifier, config.zoneOffset, data)
            data
        }
        val unsaved = receiver.unsavedChanges
        val type = if (read) (if (unsaved) 6 else 4) else (if (unsaved) 5 else 2)
        return Answer(reply(header, type, false, (8 + length) / 4) + config.toByteArray() + body, restarts)
    }

    /** Registers computed from the chip's state before they are read. */
    private fun refresh(zone: Int) {
        when {
            zone == 1 -> generalStatus().copyInto(zone(1), 3 * 4)
            destination != STM -> {}
            zone == 14 -> for (deck in 0..1) remoteInfo(deck).copyInto(zone(14), (4 + 19 * deck) * 4)
            zone == 12 && zone(12)[12] == 1.toByte() && calibrationReads++ > 0 -> {
                zone(12)[12] = 2
                // The first calibration record takes the time sent with START (register 30, byte 4).
                zone(12).copyInto(zone(12), 4 * 4 + 12, 30 * 4 + 4, 30 * 4 + 8)
            }
        }
    }

    private fun generalStatus(): ByteArray = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
        .put((if (destination == STM) 1 else if (destination == 3) 2 else 3).toByte())
        .put(version.toByte())
        .put(1)
        .put((appKind or (serial.length shl 4)).toByte())
        .put(serial.toByteArray().copyOf(12))
        .putInt(serial.toLongOrNull()?.toInt() ?: 0)
        .array()

    /** A remote's info block as the STM holds it: serial, version and appKind, then its battery bytes of zone 11. */
    private fun remoteInfo(deck: Int): ByteArray {
        val remote = receiver.chips[if (deck == 0) 6 else 10] ?: return ByteArray(26)
        return ByteArray(26).also {
            remote.serial.toByteArray().copyInto(it)
            it[12] = remote.version.toByte()
            it[13] = remote.appKind.toByte()
            it[14] = 1
            it[15] = APP.toByte()
            zone(11).copyInto(it, 16, 12 + 8 * deck, 15 + 8 * deck)
            it[24] = 3
        }
    }

    /** Applies a written command register; true when the receiver re-enumerates after the answer. */
    private fun command(zone: Int, register: Int, data: ByteArray): Boolean {
        val code = data[0].toInt() and 0xFF
        if (zone == 1 && register == 15) return when (code) {
            1 -> destination == STM
            20 -> false.also { loadSeed() }
            21 -> false.also { receiver.unsavedChanges = false }
            30 -> (destination == STM).also { appKind = BOOTLOADER; dfuState = BootloaderState.IDLE }
            31 -> (destination == STM).also {
                appKind = APP
                launchedImage?.getOrNull(headerOffset() + 40)?.let { version = it.toInt() and 0xFF }
            }
            else -> false
        }
        if (destination != STM) return false
        val bytes = zone(zone)
        when (zone to register) {
            10 to 33 -> remoteSettings(bytes, data)
            4 to 37 -> when (data[4].toInt()) {
                1 -> for (at in intArrayOf(20, 24)) data.copyInto(bytes, at, 0, 4)
                2 -> bytes[12 + 55] = data[0]
                13 -> data.copyInto(bytes, 12 + 60, 0, 4)
                16 -> bytes[35 * 4] = data[0]
            }
            6 to 41 -> when (code) {
                10 -> data.copyInto(bytes, 12 * 4, 4, minOf(data.size, 4 + ZONE_BYTES - 12 * 4))
                1 -> {
                    refresh(14)
                    val infos = zone(14)
                    infos.copyInto(infos, 42 * 4, 4 * 4, 23 * 4)
                    infos.copyInto(infos, 61 * 4, 23 * 4, 42 * 4)
                }
            }
            12 to 30 -> if (code == 1) {
                bytes[12] = 1
                calibrationReads = 0
            }
            17 to 21 -> when (code) {
                3 -> data.copyInto(bytes, 12, 4, 7)
                4, 5 -> bytes[12 + 5] = if (code == 4) 1 else 0
                6 -> bytes[12 + 6] = data[4]
            }
        }
        return false
    }

    /** The 20-byte remote settings command: 4 colours, a time, the command type, the deck (1 or 2). */
    private fun remoteSettings(bytes: ByteArray, data: ByteArray) {
        val deck = data[17].toInt()
        if (deck !in 1..2) return
        val block = 12 + 20 * (deck - 1)
        when (data[16].toInt()) {
            1 -> data.copyInto(bytes, block, 0, 12)
            2 -> data.copyInto(bytes, block + 12, 12, 16)
            3 -> data.copyInto(bytes, block + 16, 12, 16)
            // Register 14, past both decks, keeps the double-tap calibration flag.
            4, 5 -> bytes[14 * 4] = if (data[16].toInt() == 4) 1 else 0
        }
    }

    private fun headerOffset() = (if (destination == STM) FirmwareChip.STM32 else FirmwareChip.NRF52).headerOffset

    private fun dfu(header: LibBusHeader, payload: ByteArray): Answer {
        val error = when {
            appKind != BOOTLOADER -> BootloaderError.WRONG_STATE
            header.type == 10 -> if (payload.size < 4) BootloaderError.WRONG_SIZE else operation(payload[2].toInt())
            header.type == 11 -> characteristics(payload)
            else -> page(payload)
        }
        val status = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put(error.value.toByte())
            .put(dfuState.value.toByte())
            .putShort(pagesWritten.toShort())
            .put((if (crcValid) 1 else 0).toByte())
            .put((if (signatureValid) 1 else 0).toByte())
            .putShort(0)
            .putInt(runningCrc.toInt())
            .array()
        return Answer(reply(header, 13, false, 3) + status)
    }

    private fun clearProgress() {
        pagesWritten = 0
        runningCrc = 0
        crcValid = false
        signatureValid = false
    }

    private fun step(from: BootloaderState, to: BootloaderState): BootloaderError {
        if (dfuState != from) return BootloaderError.WRONG_STATE
        dfuState = to
        return BootloaderError.NO_ERROR
    }

    /** Operation codes: 2 start, 3 erase, 5 verify, 6 launch, 7 stop. */
    private fun operation(code: Int): BootloaderError = when (code) {
        7 -> BootloaderError.NO_ERROR.also {
            dfuState = BootloaderState.IDLE
            clearProgress()
        }
        2 -> step(BootloaderState.WAITING_START_DFU, BootloaderState.WAITING_ERASE_IMAGE_APPLICATION)
        3 -> step(BootloaderState.WAITING_ERASE_IMAGE_APPLICATION, BootloaderState.WAITING_WRITE_PAGE).also {
            if (it == BootloaderError.NO_ERROR) flash = ByteArray(chunkCount * PAGE)
        }
        5 -> if (dfuState == BootloaderState.WAITING_VERIFY_SOFTWARE && !crcValid) {
            BootloaderError.CONTROL_WRONG_CRC
        } else {
            step(BootloaderState.WAITING_VERIFY_SOFTWARE, BootloaderState.WAITING_LAUNCH_APPLICATION)
        }
        6 -> step(BootloaderState.WAITING_LAUNCH_APPLICATION, BootloaderState.IDLE).also {
            if (it == BootloaderError.NO_ERROR) launchedImage = flash.copyOf()
        }
        else -> BootloaderError.WRONG_STATE
    }

    private fun characteristics(payload: ByteArray): BootloaderError {
        if (payload.size < 8) return BootloaderError.WRONG_SIZE
        if (dfuState != BootloaderState.IDLE) return BootloaderError.WRONG_STATE
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        chunkCount = buffer.getShort(0).toInt() and 0xFFFF
        expectedCrc = buffer.getInt(4).toLong() and 0xFFFFFFFFL
        clearProgress()
        dfuState = BootloaderState.WAITING_START_DFU
        return BootloaderError.NO_ERROR
    }

    /** A chunk: page index u16 at byte 0, 64 data bytes from byte 8. */
    private fun page(payload: ByteArray): BootloaderError {
        if (payload.size < 8 + PAGE) return BootloaderError.WRONG_SIZE
        val page = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getShort(0).toInt() and 0xFFFF
        val writing = dfuState == BootloaderState.WAITING_WRITE_PAGE
        // A resent last page (its answer was lost) is reported as written, with the status as it stands.
        if (page == pagesWritten - 1 && (writing || dfuState == BootloaderState.WAITING_VERIFY_SOFTWARE)) {
            return BootloaderError.PAGE_ALREADY_WRITTEN
        }
        if (!writing) return BootloaderError.WRONG_STATE
        if (page != pagesWritten) return BootloaderError.WRONG_PAGE_INDEX
        val data = payload.copyOfRange(8, 8 + PAGE)
        data.copyInto(flash, page * PAGE)
        runningCrc = crc32Incremental(data, runningCrc)
        pagesWritten = page + 1
        if (pagesWritten == chunkCount) {
            crcValid = runningCrc == expectedCrc
            val at = headerOffset()
            signatureValid = flash.size >= at + 32 &&
                (at until at + 16).any { flash[it] != 0xAA.toByte() } &&
                (at + 16 until at + 32).any { flash[it] != 0xBB.toByte() }
            dfuState = BootloaderState.WAITING_VERIFY_SOFTWARE
        }
        return BootloaderError.NO_ERROR
    }

    private fun seedStm() {
        at(2, 7).put("""{"a":"account-1","b":1,"c":"Studio"}""".toByteArray())
        at(4, 3).apply {
            floatArrayOf(48000f, 0.005f, 1000f, 1000f, 1f, 1f, 0.01f, 0.01f, 3.4907f, 0.9f, 0.1f, 0.5f, 0.2f)
                .forEach { putFloat(it) }
            put(byteArrayOf(1, 1, 0, 0)).putFloat(1f).putFloat(0.05f)
        }
        at(4, 35).put(10)
        at(5, 13).put(byteArrayOf(0x12, 0, 90, 0xAD.toByte()))
        at(5, 19).put(byteArrayOf(0x03, 0, 70, 0xBC.toByte()))
        at(6, 12).put(byteArrayOf(1, 0x10, 0x20, 0x30))
        at(10, 3).apply {
            repeat(2) { deck -> put(byteArrayOf(-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1)).putInt(300).putInt(1800 + 600 * deck) }
        }
        at(11, 3).put(byteArrayOf(80, 1, 0, 0, 0, 0, 0, 0, 55, 2, 1, 0, 0, 0, 0, 0))
        at(12, 3).put(byteArrayOf(2, 0, 0, 0))
        at(12, 4).apply { repeat(4) { putInt(it + 1).putFloat(3.49f + it * 0.01f).putFloat(0.001f * it).putInt(1_700_000_000 + 60 * it) } }
        for (deck in 0..1) remoteInfo(deck).let {
            it.copyInto(zone(14), (4 + 19 * deck) * 4)
            it.copyInto(zone(14), (42 + 19 * deck) * 4)
        }
        at(17, 3).put(byteArrayOf(0, 64, -1, 0, 3, 1, 0, 0))
    }

    /** Statistics in the 148-byte layout of parseRemoteStats, from register 37. */
    private fun seedRemoteStats() {
        val k = destination
        at(7, 37).apply {
            putInt(12 * k).putInt(5400 * k).putFloat(86400f * k).position(position() + 16)
            putInt(k).putInt(k - 4).position(position() + 16)
            putInt(0).putInt(k / 2).putInt(1).putInt(3).position(position() + 8)
            putShort(0).putShort(1).putShort(0).putShort(0).position(position() + 12)
            intArrayOf(2, 1, 20000 * k, 40, 41, 1500 * k, 12, 1480 * k, 1, 1400 * k, 3, 1390 * k, 0).forEach { putInt(it) }
        }
    }
}
