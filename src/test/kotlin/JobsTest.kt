/*
 * The SDK's jobs short of firmware updates, each run as a caller runs it: the registry makes the
 * receiver for a stand-in receiver, the receiver's operations talk to it, and the results are
 * checked against what the stand-in's chips hold: the receiver kept across re-enumerations (its
 * interface claimed whenever it shows a device) and dropped after it leaves, statuses and
 * serials, saves and resets, remote information and settings, timecode, radio and pairing,
 * calibration, user storage, USB settings and bootloader control.
 */
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.*
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.SimulatedReceiver
import stubs.SimulatedUsbEngine

/**
 * Runs each receiver job from start to finish through a StandInRig and compares the answer with
 * the simulated chips' registers. The rig plugs a SimulatedReceiver into its engine and waits
 * until the registry's single receiver has mounted it. Each test then calls rig.run on an
 * operation and reads the expected values with chip(destination).registers(zone, register,
 * length). Destination 2 is read as the stm status, 3 as the nrf status, and 6 and 10 as the
 * remotes of decks A and B. Tests that restart the device use rig(), which gives a 50 ms
 * re-enumeration delay, and rig.remounted to wait for the next enumeration object.
 */
class JobsTest {
    /**
     * Relative reads such as .int start at position 0 and move forward, so le(x).int gives the
     * first four bytes as a little-endian int. Absolute reads such as getInt(32) leave the
     * position where it is.
     */
    private fun le(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Reads a byte as unsigned, 0 to 255, so 0xC8 gives 200 instead of -56.
     */
    private fun ByteArray.u(index: Int) = this[index].toInt() and 0xFF

    /** A rig whose stand-in comes back 50 ms after a restart. */
    private fun rig(removeAfter: Duration = 10.seconds) =
        StandInRig(SimulatedReceiver().apply { reenumerationDelayMs = 50 }, removeAfter)

    @Test
    fun registryKeepsOneReceiverAcrossResetAndBootloaderSwitchAndDropsItAfterItLeaves() {
        // With a 300 ms removeAfter, the registry keeps the receiver listed for at least that long
        // after the device leaves; the check at the end of this test measures this.
        val rig = rig(removeAfter = 300.milliseconds)
        val receiver = rig.receiver
        // Another vendor's device and another product of the vendor, on other ports.
        SimulatedReceiver("5550000001", listOf(1u, 5u), vendorId = 0x0BAD).plugInto(rig.engine)
        // Neither extra device adds a product: each check below still finds only the one receiver.
        SimulatedReceiver("5550000002", listOf(1u, 6u), productId = 0x0BAD).plugInto(rig.engine)

        // remounted waits for an enumeration object that is not identical to this one, so the
        // current device must be captured before each restart.
        val first = rig.hardware.device
        rig.run(receiver.resetDeviceOperation())
        val afterReset = rig.remounted(first)
        // The registry hands back the same receiver object after the reset; it does not build a
        // new one.
        assertEquals(listOf(receiver), rig.registry.products.value)

        rig.run(receiver.jumpToBootloaderOperation(2))
        val bootloader = rig.remounted(afterReset)
        assertEquals(listOf(receiver), rig.registry.products.value)
        // The bootloader enumeration sets bit 0x8000 of bcdDevice, and the receiver reports that
        // same bcdDevice as its version.
        assertNotEquals(0, bootloader.descriptor().bcdDevice().toInt() and 0x8000)
        assertEquals(bootloader.descriptor().bcdDevice(), receiver.infos().version)

        // The clock starts before the unplug so that the elapsed time covers the whole removeAfter
        // window.
        val left = TimeSource.Monotonic.markNow()
        rig.hardware.unplug()
        rig.awaitUnmounted()
        // Unmounted but still listed, because removeAfter has not passed yet.
        assertEquals(listOf(receiver), rig.registry.products.value)
        // The vendor interface of the enumeration that left is no longer claimed.
        assertFalse((bootloader as SimulatedReceiver.Enumeration).vendorInterfaceClaimed)
        runBlocking { withTimeout(5.seconds) { rig.registry.products.first { it.isEmpty() } } }
        // The list empties no sooner than removeAfter after the unplug.
        assertTrue(left.elapsedNow() >= 300.milliseconds)
        // First plug, reset, bootloader switch.
        assertEquals(listOf(true, true, true), rig.claimedWhenShown)
    }

    @Test
    fun leftReceiverTakesItsPortBackOnlyAcrossABootloaderSwitchAndItsSerialAnywhere() {
        val rig = StandInRig()
        // With the hardware unplugged, the receiver has no device, and shouldMount decides which
        // newcomer it would take.
        rig.hardware.unplug()
        rig.awaitUnmounted()
        val port = rig.hardware.portPath
        // Each candidate sits on its own engine, so it never reaches the registry; setting chip
        // 2's appKind to 1 makes it come up in bootloader mode.
        fun device(serial: String, portPath: List<UShort>, bootloader: Boolean) = SimulatedReceiver(serial, portPath).run {
            if (bootloader) chip(2).appKind = 1
            plugInto(SimulatedUsbEngine())
            device!!
        }

        // Same port and bootloader mode: the candidate is accepted even though its serial differs.
        assertTrue(rig.receiver.shouldMount(device("5550000001", port, bootloader = true)))
        // Same port but application mode with a different serial: rejected.
        assertFalse(rig.receiver.shouldMount(device("5550000002", port, bootloader = false)))
        // Bootloader mode on a different port with a different serial: rejected.
        assertFalse(rig.receiver.shouldMount(device("5550000003", listOf(2u, 1u), bootloader = true)))
        // The receiver's own serial is accepted on any port, whatever the mode.
        assertTrue(rig.receiver.shouldMount(device(rig.hardware.serial, listOf(2u, 1u), bootloader = false)))
    }

    @Test
    fun generalStatusesAndSerialsAreTheChipsOwn() {
        // All three versions are below 64, so the parsed major equals the chip's version field.
        val rig = StandInRig(SimulatedReceiver(stmVersion = 5, nrfVersion = 4, remoteVersion = 6))
        val receiver = rig.receiver
        // Versions below 64 are the major number as it is.
        fun check(status: GeneralStatus, destination: Int, kind: Int) {
            val chip = rig.hardware.chip(destination)
            // Destructuring takes the first six components; the hard version and the serial size
            // are ignored.
            val (deviceKind, version, _, appKind, _, serial) = status
            assertEquals(listOf(kind, chip.version, chip.appKind), listOf(deviceKind, version.major, appKind))
            assertEquals(chip.serial, serial)
        }

        // Chip 2 answers with device kind 1.
        val stm = rig.run(receiver.fetchGeneralStatusOperation(2))
        check(stm, 2, kind = 1)
        // The device serial sits at byte 16 of the status, register 3 + 4.
        assertContentEquals(rig.hardware.chip(2).registers(1, 7, 4), stm.deviceSerial)
        // The remote behind destination 6 answers with kind 3; the nrf status comes from chip 3
        // with kind 2.
        check(rig.run(receiver.fetchGeneralStatusOperation(6)), 6, kind = 3)
        check(rig.run(receiver.fetchNrfGeneralStatusOperation()), 3, kind = 2)

        // For destination 2 the resolved serial is the receiver's own serial; for 6 and 10 it is
        // the serial held by that remote chip.
        assertEquals(rig.hardware.serial, receiver.resolveDeviceSerial(2))
        assertEquals(rig.hardware.chip(6).serial, receiver.resolveDeviceSerial(6))
        assertEquals(rig.hardware.chip(10).serial, receiver.resolveDeviceSerial(10))
    }

    @Test
    fun registersAreSavedOnCommandAndOnTheirOwnResetToSeedAndTheDeviceRestarts() {
        // rig() is used because this test ends with a device reset that needs re-enumeration.
        val rig = rig()
        val receiver = rig.receiver
        val hardware = rig.hardware
        // The seeded settings are read first, so the later reset to seed can be compared against
        // them.
        val seeded = rig.run(receiver.fetchRemoteSettingsOperation())

        // Writing the shutdown time marks the registers as unsaved.
        rig.run(receiver.updateRemoteShutdownTimeOperation(900, DeckId.A))
        // Deck A's shutdown time is register 7 of zone 10.
        assertEquals(900, le(hardware.chip(2).registers(10, 7, 4)).int)
        // The reset to seed also leaves the registers flagged as unsaved.
        rig.run(receiver.resetRegistersOperation())
        assertTrue(hardware.unsavedChanges)
        // Second answer flagged unsaved in a row (write, then this read): the SDK saves by itself.
        assertEquals(seeded, rig.run(receiver.fetchRemoteSettingsOperation()))
        assertFalse(hardware.unsavedChanges)

        // The same write again, this time saved by an explicit command instead of by the SDK.
        rig.run(receiver.updateRemoteShutdownTimeOperation(900, DeckId.A))
        assertTrue(hardware.unsavedChanges)
        rig.run(receiver.saveRegistersOperation())
        assertFalse(hardware.unsavedChanges)

        val before = hardware.device
        // The restart has to bring up a new enumeration, or remounted times out after 5 s.
        rig.run(receiver.resetDeviceOperation())
        rig.remounted(before)
    }

    @Test
    fun remoteInformationIsWhatTheReceiverAndTheRemotesHold() {
        val rig = StandInRig()
        val receiver = rig.receiver
        val stm = rig.hardware.chip(2)
        // One battery read returns both decks.
        val battery = rig.run(receiver.fetchBatteryInfoOperation())
        // 16 bytes from zone 11, register 3: deck A's 8 bytes come first, then deck B's.
        val batteries = stm.registers(11, 3, 16)

        for ((deck, destination) in listOf(DeckId.A to 6, DeckId.B to 10)) {
            val remote = rig.hardware.chip(destination)
            val connected = rig.run(receiver.fetchConnectedRemoteInfoOperation(deck))
            val (serial, version, appKind) = connected
            assertEquals(remote.serial, serial)
            assertEquals(remote.version, version.major)
            assertEquals(remote.appKind, appKind)
            // Battery halves of 8 bytes: level, raw state code, flags.
            val at = 8 * (deck.value - 1)
            // The state comes from the raw code byte (at + 1) and the flags byte (at + 2).
            val state = BatteryState.fromFirmware(batteries.u(at + 1), batteries.u(at + 2))
            // The descriptor takes the flags byte, the state and then the level byte, in that
            // order.
            val held = RemoteBatteryDescriptor(batteries.u(at + 2), state, batteries.u(at))
            assertEquals(held, if (deck == DeckId.A) battery.deckA else battery.deckB)
            // The connected info carries the same battery, and with nothing re-paired the paired
            // info equals the connected info.
            assertEquals(held, connected.battery)
            assertEquals(connected, rig.run(receiver.fetchPairedRemoteInfoOperation(deck)))

            // Radio byte and calibration offset byte of the deck: zone 5, register 13 or 19.
            val radio = stm.registers(5, 13 + 6 * (deck.value - 1), 4)
            // Byte 3 splits into its low seven bits and its top bit as a flag; byte 2 is taken
            // whole.
            assertEquals(RemoteRadioData(radio.u(2), radio.u(3) and 0x7F, radio.u(3) >= 0x80),
                rig.run(receiver.fetchRemoteRadioDataOperation(deck)))
            val offset = radio.u(0)
            // The low nibble is the offset, and bits 4, 5 and 6 are three flags; for example, 0x35
            // gives 5, true, true, false.
            assertEquals(RemoteCalibrationOffset(offset and 0x0F, offset and 0x10 != 0, offset and 0x20 != 0, offset and 0x40 != 0),
                rig.run(receiver.fetchRemoteCalibrationOffsetOperation(deck)))

            // Statistics: 148 bytes from register 37 of the remote's zone 7, read in two parts.
            val stats = rig.run(receiver.fetchRemoteStatsOperation(deck))
            // The expected values are read at absolute offsets from the remote's own 148-byte
            // dump.
            val raw = le(remote.registers(7, 37, 148))
            assertEquals(raw.getInt(0).toLong(), stats.nbSessions)
            assertEquals(raw.getFloat(8), stats.totalAngle)
            assertEquals(raw.getInt(32).toLong(), stats.nbFullCharges)
            assertEquals(raw.getShort(78).toInt(), stats.crashFault)
            assertEquals(raw.getInt(104).toLong(), stats.radio.dropSize30)
            // This is rx of the second of the two radio counter sets.
            assertEquals(raw.getInt(136).toLong(), stats.radio.counters.second?.rx)
        }
    }

    @Test
    fun remoteSettingsOfOneDeckAreReadBackAndTheOtherDeckKeepsItsOwn() {
        val rig = StandInRig()
        val receiver = rig.receiver
        // The settings come back as a pair, deck A first.
        val (deckA, deckB) = rig.run(receiver.fetchRemoteSettingsOperation())
        val colors = listOf(Color(255, 0, 0), Color(0, 255, 0), Color(0, 0, 255), Color(10, 20, 30))

        rig.run(receiver.updateRemoteColorOperation(colors, DeckId.B))
        rig.run(receiver.updateRemoteShutdownTimeOperation(900, DeckId.B))
        // Deck B takes the new colors and the shutdown time 900 but keeps its power-saving time,
        // and deck A is unchanged.
        assertEquals(deckA to RemoteSettings(colors, deckB.powerSavingTime, 900), rig.run(receiver.fetchRemoteSettingsOperation()))

        // The double-tap flag is kept in register 14 of zone 10.
        assertEquals(0, rig.hardware.chip(2).registers(10, 14, 1)[0].toInt())
        rig.run(receiver.updateCalibrationDoubleTapOperation(true))
        assertEquals(1, rig.hardware.chip(2).registers(10, 14, 1)[0].toInt())
    }

    @Test
    fun timecodeSettingsAndNoisemapAreReadBack() {
        val rig = StandInRig()
        val receiver = rig.receiver
        val before = rig.run(receiver.fetchTimecodeInfoOperation())
        val seededKind = rig.run(receiver.fetchNoisemapOperation())
        // The noisemap kind is the byte held at zone 4, register 35.
        assertEquals(rig.hardware.chip(2).registers(4, 35, 1).u(0), seededKind.value)

        rig.run(receiver.updateTimecodeBaseFrequencyOperation(1200f))
        rig.run(receiver.updateTimecodeVinylSpeedOperation(VinylSpeed.RPM_45))
        rig.run(receiver.updateTimecodeMinSpeedThresholdOperation(0.1f))
        // One base-frequency write sets the frequency for deck A and deck B alike.
        val expected = before.copy(baseFrequencyA = 1200f, baseFrequencyB = 1200f, baseVinylSpeed = VinylSpeed.RPM_45, minSpeedThreshold = 0.1f)
        assertEquals(expected, rig.run(receiver.fetchTimecodeInfoOperation()))

        // The last kind that differs from the seeded one is chosen, so the write is a real change.
        val other = NoisemapKind.entries.last { it != seededKind }
        rig.run(receiver.updateNoisemapOperation(other))
        assertEquals(other, rig.run(receiver.fetchNoisemapOperation()))
    }

    @Test
    fun pairingCopiesTheConnectedRemotesAndRadioSettingsAreReadBack() {
        val rig = StandInRig()
        val receiver = rig.receiver
        // Remote A now runs another firmware: the connected info shows it, the paired one not yet.
        rig.hardware.chip(6).version = 9
        val connectedA = rig.run(receiver.fetchConnectedRemoteInfoOperation(DeckId.A))
        // The paired info still holds remote A's old version.
        assertNotEquals(connectedA, rig.run(receiver.fetchPairedRemoteInfoOperation(DeckId.A)))

        // Auto pairing copies what is connected into the paired records of both decks.
        rig.run(receiver.autoPairingOperation())
        val pairedA = rig.run(receiver.fetchPairedRemoteInfoOperation(DeckId.A))
        val pairedB = rig.run(receiver.fetchPairedRemoteInfoOperation(DeckId.B))
        assertEquals(connectedA, pairedA)
        assertEquals(rig.run(receiver.fetchConnectedRemoteInfoOperation(DeckId.B)), pairedB)
        assertEquals(listOf(rig.hardware.chip(6).serial, rig.hardware.chip(10).serial), listOf(pairedA.mwmSerial, pairedB.mwmSerial))

        val settings = RadioSettings(useMaxPower = false, opaque = byteArrayOf(1, 2, 3))
        rig.run(receiver.updateRadioSettingsOperation(settings))
        assertEquals(settings, rig.run(receiver.fetchRadioSettingsOperation()))
    }

    @Test
    fun calibrationStartsRunsThenEndsWithItsStartTime() {
        val rig = StandInRig()
        val receiver = rig.receiver
        val seeded = rig.run(receiver.fetchCalibrationInfosOperation())

        // Times are in whole seconds, taken just before and just after the start, so that the
        // stamp can be bracketed.
        val from = System.currentTimeMillis() / 1000
        rig.run(receiver.startCalibrationOperation())
        val to = System.currentTimeMillis() / 1000
        val none = CalibrationFailReason.NONE
        // Right after the start, the status is ONGOING with no fail reason on either deck.
        assertEquals(CalibrationData(CalibrationStatus.ONGOING, none to none), rig.run(receiver.fetchCalibrationStatusOperation()))
        val idle = ScaleCalibrationState.IDLE
        assertEquals(CalibrationDataF6(ScaleCalibrationState.END to idle, idle to idle), rig.run(receiver.fetchCalibrationStatusF6Operation()))

        val infos = rig.run(receiver.fetchCalibrationInfosOperation())
        assertTrue(infos[0].time in from..to, "${infos[0].time} not in $from..$to")
        // Only record 0 changes, and only in its time field; the other records stay as seeded.
        assertEquals(seeded[0].copy(time = infos[0].time), infos[0])
        assertEquals(seeded.drop(1), infos.drop(1))
    }

    @Test
    fun userStorageIsReadAndWrittenValuesAreReadBack() {
        val rig = StandInRig()
        val receiver = rig.receiver
        val seeded = rig.run(receiver.fetchUserStorageOperation())
        // 116 bytes of text from zone 2, register 7, with trailing NULs cut. The value of b is an
        // unquoted number, while a and c are quoted strings.
        val held = rig.hardware.chip(2).registers(2, 7, 116).decodeToString().trimEnd('\u0000')
        val (account, signal, name) = seeded
        assertEquals("""{"a":"$account","b":$signal,"c":"$name"}""", held)

        val written = UserStorage("account-2", 7, "Booth B")
        rig.run(receiver.updateUserStorageOperation(written))
        assertEquals(written, rig.run(receiver.fetchUserStorageOperation()))
    }

    @Test
    fun usbLedColourAndHidEventsFlagAreReadBack() {
        val rig = StandInRig()
        val receiver = rig.receiver
        val seeded = rig.run(receiver.fetchUsbInfoOperation())
        // The first three of these 8 bytes are the LED's red, green and blue.
        val held = rig.hardware.chip(2).registers(17, 3, 8)
        assertEquals(Color(held.u(0), held.u(1), held.u(2)), seeded.ledColor)
        assertTrue(seeded.hidEnableEvents)

        // The two commands change only the LED color and the HID events flag.
        rig.run(receiver.sendUsbCommandOperation(UsbCmd.SET_LED_COLOR, Color(12, 34, 56)))
        rig.run(receiver.sendUsbCommandOperation(UsbCmd.DISABLE_HID_EVENTS))
        assertEquals(seeded.copy(ledColor = Color(12, 34, 56), hidEnableEvents = false), rig.run(receiver.fetchUsbInfoOperation()))
    }

    @Test
    fun stmAndNrfJumpToTheirBootloaderAndBackAndTheBootloaderUpdateIsAccepted() {
        // rig() is used because the stm jumps re-enumerate the device.
        val rig = rig()
        val receiver = rig.receiver
        val stm = rig.hardware.chip(2)

        val first = rig.hardware.device
        rig.run(receiver.jumpToBootloaderOperation(2))
        val bootloader = rig.remounted(first)
        // In the bootloader the stm chip reports appKind 1, and in the application appKind 2.
        assertEquals(1, stm.appKind)
        assertNotEquals(0, bootloader.descriptor().bcdDevice().toInt() and 0x8000)
        assertEquals(1, rig.run(receiver.fetchGeneralStatusOperation(2)).appKind)

        rig.run(receiver.exitBootloaderOperation(2))
        val application = rig.remounted(bootloader)
        assertEquals(2, stm.appKind)
        assertEquals(0, application.descriptor().bcdDevice().toInt() and 0x8000)
        assertEquals(2, rig.run(receiver.fetchGeneralStatusOperation(2)).appKind)

        // The nrf (3) jump and exit change its appKind without a new enumeration, which the
        // assertSame below confirms.
        rig.run(receiver.jumpToBootloaderOperation(3))
        assertEquals(1, rig.run(receiver.fetchNrfGeneralStatusOperation()).appKind)
        rig.run(receiver.exitBootloaderOperation(3))
        assertEquals(2, rig.run(receiver.fetchNrfGeneralStatusOperation()).appKind)
        assertSame(application, rig.hardware.device)

        rig.run(receiver.updateBootloaderOperation())
        // The bootloader update is recorded as 1 at zone 16, register 10.
        assertEquals(1, stm.registers(16, 10, 1)[0].toInt())
    }
}
