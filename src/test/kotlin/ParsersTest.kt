/*
 * Rule tests of the payload parsers and command encoders, each run on little-endian bytes the
 * test builds: status, remote info and battery state, settings, timecode, radio and pairing,
 * calibration, user storage, USB, remote statistics and motion samples.
 */
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.*

class ParsersTest {
    // Each put advances the position, and array() returns the whole buffer, so any bytes not
    // written stay zero.
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    // Each Int is narrowed to its low byte, so 0xFF becomes -1 and 300 becomes 44.
    private fun hex(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun generalStatusSplitsTheKindByteAndStopsTheSerialAtNul() {
        // Layout: kind, version, hard version and a split byte, then 12 bytes of serial text with
        // a NUL after 8, then the device serial as a little-endian int.
        val bytes = le(20).put(hex(7, 0x85, 3, 0x52)).put("12345678\u00009XY".toByteArray())
            .putInt(0xDDCCBBAA.toInt()).array()
        val (kind, version, hardVersion, appKind, serialSize, serial, deviceSerial) = bytes.parseGeneralStatus()
        assertEquals(7, kind)
        // Low six bits are the major, bit 7 marks a beta, minor is always 0.
        assertEquals("5.0 beta", version.description())
        assertEquals(3, hardVersion)
        // The split byte 0x52 gives its low nibble 2 as the appKind and its high nibble 5 as the
        // serial size.
        assertEquals(2, appKind)
        assertEquals(5, serialSize)
        // The serial ends at the NUL and not at the serial size: eight characters, with 9XY
        // dropped.
        assertEquals("12345678", serial)
        // The little-endian int 0xDDCCBBAA lays out as AA BB CC DD.
        assertContentEquals(hex(0xAA, 0xBB, 0xCC, 0xDD), deviceSerial)

        assertNull(ByteArray(20).parseGeneralStatus().mwmSerial, "an empty serial is null")
    }

    @Test
    fun remoteInfoReadsSerialVersionsBatteryAndTheLastTwoBytes() {
        // Layout: 12 serial bytes, then version, kind, boot version, boot kind, level, state code
        // and flags, then 5 filler bytes and two final bytes.
        val bytes = le(26).put("1234567890AB".toByteArray()).put(hex(0x03, 4, 0x82, 5, 80, 1, 1))
            .put(hex(9, 9, 9, 9, 9)).put(hex(0xC8, 0x37)).array()
        val (serial, version, kind, bootVersion, bootKind, battery, nodeRssi, perf) = bytes.parseRemoteInfoDescriptor()
        // Only the first 10 of the 12 serial characters are kept.
        assertEquals("1234567890", serial)
        assertEquals("3.0", version.description())
        assertEquals(4, kind)
        // 0x82 has bit 7 set, so the boot version reads as a 2.0 beta.
        assertEquals("2.0 beta", bootVersion.description())
        assertEquals(5, bootKind)
        // Level 80 with raw code 1 and flags 1 gives CHARGING, with the flags byte 1 first in the
        // descriptor.
        assertEquals(RemoteBatteryDescriptor(1, BatteryState.CHARGING, 80), battery)
        // 0xC8 is read unsigned, giving 200.
        assertEquals(200, nodeRssi)
        assertEquals(0x37, perf)
    }

    @Test
    fun batteryStateComesFromTheRawCodeAndChargerFlag() {
        val cases = mapOf(
            (1 to 0) to BatteryState.DISCHARGING,
            (1 to 1) to BatteryState.CHARGING,
            (2 to 0) to BatteryState.CHARGING,
            (3 to 1) to BatteryState.CHARGED,
            (4 to 0) to BatteryState.UNKNOWN,
        )
        // Raw code 1 depends on the charger flag (0 gives discharging, 1 gives charging); code 2
        // gives charging even with flag 0; code 4 gives UNKNOWN.
        for ((input, state) in cases) assertEquals(state, BatteryState.fromFirmware(input.first, input.second), "$input")
    }

    @Test
    fun remoteSettingsParseAndTheCommandKeepsItsTwentyByteLayout() {
        // The 12 color bytes make four RGB colors, and the -1 int reads back unsigned as
        // 4294967295.
        val bytes = le(20).put(hex(1, 2, 3, 4, 5, 6, 7, 8, 9, 0xFF, 0x80, 0)).putInt(-1).putInt(600).array()
        assertEquals(
            RemoteSettings(listOf(Color(1, 2, 3), Color(4, 5, 6), Color(7, 8, 9), Color(255, 128, 0)), 4294967295L, 600L),
            bytes.parseRemoteSettings(),
        )

        // Here POWER_SHUTDOWN_TIME encodes as 3 and DeckId.B as 2, after the time 0x01020304 in
        // little-endian order.
        val command = encodeRemoteSettingsCommand(
            RemoteSettingsCmdType.POWER_SHUTDOWN_TIME, DeckId.B, listOf(Color(1, 2, 3), Color(255, 128, 0)), 0x01020304,
        )
        // Missing colors are black, then the time, command type, deck and two zero bytes.
        assertContentEquals(hex(1, 2, 3, 255, 128, 0, 0, 0, 0, 0, 0, 0, 4, 3, 2, 1, 3, 2, 0, 0), command)
    }

    @Test
    fun timecodeRegistersParseInOrderAndCommandsCarryValueThenCode() {
        val buffer = le(64)
        // Thirteen floats, 1.5 to 19.5, fill bytes 0 to 51.
        for (i in 1..13) buffer.putFloat(i * 1.5f)
        // Then three flag bytes, where 2 counts as true, a vinyl speed code 2 that reads as
        // RPM_78, and two floats.
        val bytes = buffer.put(hex(1, 0, 2, 2)).putFloat(0.75f).putFloat(0.05f).array()
        val floats = List(13) { (it + 1) * 1.5f }
        assertEquals(
            TimecodeRegisters(
                floats[0], floats[1], floats[2], floats[3], floats[4], floats[5], floats[6], floats[7], floats[8],
                floats[9], floats[10], floats[11], floats[12], true, false, true, VinylSpeed.RPM_78, 0.75f, 0.05f,
            ),
            bytes.parseTimecodeRegisters(),
        )

        // Float 1.0 is 0x3F800000, written 00 00 80 3F, followed by code 12 as a little-endian
        // int.
        assertContentEquals(hex(0, 0, 0x80, 0x3F, 12, 0, 0, 0), encodeTimecodeFloatCmd(TimecodeCmd.SET_OUTPUT_GAIN, 1.0f))
        // -2 is written FE FF FF FF, and the command code 2 follows.
        assertContentEquals(
            hex(0xFE, 0xFF, 0xFF, 0xFF, 2, 0, 0, 0),
            encodeTimecodeIntegerCmd(TimecodeCmd.SET_BASE_VINYL_SPEED, -2),
        )
    }

    @Test
    fun radioSettingsAndPairingCommands() {
        // The top bit of the first byte is the max-power flag; the bytes after it are kept as
        // opaque.
        val settings = hex(0x80, 9, 8, 7).parseRadioSettings()
        assertEquals(RadioSettings(true, hex(9, 8, 7)), settings)
        assertEquals(RadioSettings(false, ByteArray(0)), hex(0).parseRadioSettings())

        // A 4-byte code 10, then the flag as 1 rather than 0x80, then the opaque bytes.
        assertContentEquals(hex(10, 0, 0, 0, 1, 9, 8, 7), encodeRadioSettingsCommand(PairingCmd.RADIO_SET_SETTINGS, settings))
        assertContentEquals(hex(11, 0, 0, 0), encodePairingCommand(PairingCmd.RADIO_RESET_SETTINGS))
    }

    @Test
    fun calibrationStatusStatesRecordsAndStartCommand() {
        // Status 2 is DONE, deck A's reason 4 is FAIL_NO_MOVE, and the unknown code 99 comes out
        // as NONE.
        assertEquals(
            CalibrationData(CalibrationStatus.DONE, CalibrationFailReason.FAIL_NO_MOVE to CalibrationFailReason.NONE),
            hex(2, 4, 99).parseCalibrationData(),
        )
        assertEquals(
            CalibrationDataF6(
                ScaleCalibrationState.RUNNING to ScaleCalibrationState.END,
                ScaleCalibrationState.FAIL_NO_REMOTE to ScaleCalibrationState.FAIL_TOO_FAST,
            ),
            hex(1, 2, 8, 6).parseCalibrationDataF6(),
        )

        val records = le(64)
        // Four 16-byte records, each int, float, float, int; record 3's first int -1 reads back
        // unsigned as 4294967295.
        for (i in 0 until 4) records.putInt(if (i == 3) -1 else i + 1).putFloat(i + 0.5f).putFloat(i - 2f).putInt(1000 * i)
        assertEquals(
            listOf(
                CalibrationInfo(1, 0.5f, -2f, 0), CalibrationInfo(2, 1.5f, -1f, 1000),
                CalibrationInfo(3, 2.5f, 0f, 2000), CalibrationInfo(4294967295L, 3.5f, 1f, 3000),
            ),
            records.array().parseCalibrationInfos(),
        )

        // Code START is 1, and the time is cut to its low 32 bits, so 0x1_0000_0005 becomes 5.
        assertContentEquals(hex(1, 0, 0, 0, 5, 0, 0, 0), encodeCalibrationCommand(CalibrationCmd.START, 0x1_0000_0005L))
    }

    @Test
    fun userStorageRoundTripsAndGarbageGivesNulls() {
        for (storage in listOf(UserStorage("acc-1", 3, "My deck"), UserStorage(null, null, null))) {
            val bytes = encodeUserStorage(storage)
            // The encoding is always 112 bytes long, whether the fields are filled or null.
            assertEquals(112, bytes.size)
            assertEquals(storage, bytes.parseUserStorage())
        }
        val empty = UserStorage(null, null, null)
        // Text that is not JSON, and an all-zero buffer, both parse to an all-null storage.
        assertEquals(empty, "not json at all".toByteArray().parseUserStorage())
        assertEquals(empty, ByteArray(112).parseUserStorage())
    }

    @Test
    fun usbInfoParsesAndTheCommandPutsColorBeforeTheFlag() {
        // Byte 3 (99) goes into no field; 3 is read as AUTH_DONE, then 1 as true and 0 as false.
        assertEquals(
            UsbInfo(Color(10, 20, 200), HidStatus.AUTH_DONE, true, false),
            hex(10, 20, 200, 99, 3, 1, 0).parseUsbInfo(),
        )
        // The blue value 300 is narrowed to 44.
        assertContentEquals(hex(3, 0, 0, 0, 1, 2, 44, 0), encodeUsbCommand(UsbCmd.SET_LED_COLOR, Color(1, 2, 300), true))
        // Code 4, with the flag as 1 in the first payload byte.
        assertContentEquals(hex(4, 0, 0, 0, 1, 0, 0, 0), encodeUsbCommand(UsbCmd.ENABLE_HID_EVENTS, boolValue = true))
        assertContentEquals(hex(1, 0, 0, 0, 0, 0, 0, 0), encodeUsbCommand(UsbCmd.RESET_REGS))
    }

    @Test
    fun remoteStatsReadEachRegionPastTheSkippedFields() {
        val junk = 0x5A5A5A5A
        // Offsets: 0 and 4 are ints, 8 is a float, 12 to 27 are skipped, 28 and 32 are ints, and
        // 36 to 51 are skipped.
        val b = le(148).putInt(-1).putInt(3600).putFloat(12.5f)
        repeat(4) { b.putInt(junk) }
        b.putInt(5).putInt(6)
        repeat(4) { b.putInt(junk) }
        // Ints at 52 to 67, 68 to 75 skipped, shorts at 76 to 83, 84 to 95 skipped, then 13 ints
        // from 96 to 147.
        b.putInt(-2).putInt(7).putInt(8).putInt(9)
        repeat(2) { b.putInt(junk) }
        b.putShort(-1).putShort(2).putShort(3).putShort(4)
        repeat(6) { b.putShort(junk.toShort()) }
        for (v in listOf(10, 11, 12, 13, 14, 21, 22, 23, 24, 31, 32, 33, 34)) b.putInt(v)
        // The first int -1 and the short -1 read back unsigned (4294967295 and 65535), while the
        // int -2 stays signed.
        assertEquals(
            RemoteStats(
                4294967295L, 3600, 12.5f, 5, 6, -2, 7, 8, 9, 65535, 2, 3, 4,
                RadioStats(10, 11, 12, 13, 14, RadioCounters(21, 22, 23, 24) to RadioCounters(31, 32, 33, 34)),
            ),
            b.array().parseRemoteStats(),
        )
    }

    @Test
    fun motionSamplesReadTheTimeAsAnUnsignedIntegerInV5AndAFloatCutTowardZeroInV4() {
        val v5 = le(16).putFloat(90.5f).putFloat(-1.25f).putFloat(0.5f).putInt(-1).array()
        // In V5 the fourth word is an unsigned int, so -1 gives 4294967295.
        assertEquals(RemoteData(90.5f, -1.25f, 0.5f, 4294967295L), v5.parseRemoteDataV5())
        val v4 = le(16).putFloat(90.5f).putFloat(-1.25f).putFloat(0.5f).putFloat(12.9f).array()
        // In V4 the fourth word is a float cut toward zero, so 12.9 gives 12.
        assertEquals(RemoteData(90.5f, -1.25f, 0.5f, 12L), v4.parseRemoteDataV4())
    }
}
