/*
 * Holds timing constants for receiver flash updates and a helper that keeps a string only
 * when it is a digit-only MWM serial.
 *
 * Drives one USB receiver over a vendor-specific interface. mount records the device's vendor,
 * product, bcdDevice and port path and claims the interface, and shouldMount later uses that
 * record to accept the same receiver when it re-enumerates on its port, for example after
 * switching into or out of bootloader mode. Almost every public method builds an Operation that
 * runs through bulkModule.withOpenedDeviceOperation and issues one config-packet read or write,
 * then either decodes the extracted payload with a parser or maps the write result to Unit. Reads
 * and most writes pass the raw response to handleManualSave, which shares the manualSaveCountDown
 * counter with saveRegistersOperation and autoPairingOperation and issues a blocking register save
 * after two consecutive responses of type 5 or 6. dfuStory assembles a firmware update as an
 * ordered Story of executor steps that share one executor and one attempt log.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.UsbProductImpl
import com.veltanix.sdk.product.common.ChunkedBufferIterator
import com.veltanix.sdk.product.essential.dfu.DFU_CHUNK_SIZE
import com.veltanix.sdk.product.essential.dfu.DfuAttemptLog
import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.essential.dfu.FirmwareSigner
import com.veltanix.sdk.product.essential.parsers.BatteryInfo
import com.veltanix.sdk.product.essential.parsers.CalibrationCmd
import com.veltanix.sdk.product.essential.parsers.CalibrationData
import com.veltanix.sdk.product.essential.parsers.CalibrationDataF6
import com.veltanix.sdk.product.essential.parsers.CalibrationInfo
import com.veltanix.sdk.product.essential.parsers.Color
import com.veltanix.sdk.product.essential.parsers.GeneralStatus
import com.veltanix.sdk.product.essential.parsers.NoisemapKind
import com.veltanix.sdk.product.essential.parsers.PairingCmd
import com.veltanix.sdk.product.essential.parsers.RadioSettings
import com.veltanix.sdk.product.essential.parsers.RemoteCalibrationOffset
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor
import com.veltanix.sdk.product.essential.parsers.RemoteRadioData
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import com.veltanix.sdk.product.essential.parsers.RemoteSettingsCmdType
import com.veltanix.sdk.product.essential.parsers.RemoteStats
import com.veltanix.sdk.product.essential.parsers.TimecodeCmd
import com.veltanix.sdk.product.essential.parsers.TimecodeRegisters
import com.veltanix.sdk.product.essential.parsers.UsbCmd
import com.veltanix.sdk.product.essential.parsers.UsbInfo
import com.veltanix.sdk.product.essential.parsers.UserStorage
import com.veltanix.sdk.product.essential.parsers.VinylSpeed
import com.veltanix.sdk.product.essential.parsers.parseBatteryInfo
import com.veltanix.sdk.product.essential.parsers.parseCalibrationData
import com.veltanix.sdk.product.essential.parsers.parseCalibrationDataF6
import com.veltanix.sdk.product.essential.parsers.parseCalibrationInfos
import com.veltanix.sdk.product.essential.parsers.encodeCalibrationCommand
import com.veltanix.sdk.product.essential.parsers.parseGeneralStatus
import com.veltanix.sdk.product.essential.parsers.parseRadioSettings
import com.veltanix.sdk.product.essential.parsers.encodeRadioSettingsCommand
import com.veltanix.sdk.product.essential.parsers.encodePairingCommand
import com.veltanix.sdk.product.essential.parsers.parseRemoteInfoDescriptor
import com.veltanix.sdk.product.essential.parsers.parseRemoteRadioDataV6
import com.veltanix.sdk.product.essential.parsers.parseRemoteCalibrationOffsetV6
import com.veltanix.sdk.product.essential.parsers.parseRemoteSettings
import com.veltanix.sdk.product.essential.parsers.encodeRemoteSettingsCommand
import com.veltanix.sdk.product.essential.parsers.parseRemoteStats
import com.veltanix.sdk.product.essential.parsers.encodeTimecodeFloatCmd
import com.veltanix.sdk.product.essential.parsers.encodeTimecodeIntegerCmd
import com.veltanix.sdk.product.essential.parsers.parseTimecodeRegisters
import com.veltanix.sdk.product.essential.parsers.parseUsbInfo
import com.veltanix.sdk.product.essential.parsers.encodeUsbCommand
import com.veltanix.sdk.product.essential.parsers.parseUserStorage
import com.veltanix.sdk.product.essential.parsers.encodeUserStorage
import com.veltanix.sdk.product.essential.protocol.*
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.product.operations.storyBuilder
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking

/** Settle delay after saving registers. */
private const val SAVE_REGISTERS_SETTLE_DELAY_MS: Long = 2_000

/** Wait after the flash erase before the first write_page. */
internal const val RECEIVER_NRF_POST_ERASE_WAIT_MS: Long = 5_000L

/** Inter-frame gap between write_page chunks. */
internal const val RECEIVER_NRF_CHUNK_PACING_MS: Long = 6L

/**
 * Returns the trimmed value when it looks like an MWM serial
 * (8-12 digits after trimming whitespace), otherwise null.
 */
internal fun String?.validMwmSerialOrNull(): String? {
    val s = this?.trim() ?: return null
    // Example: " 123456789 " trims to nine digits and is returned, while "1234567" (seven) or
    // "12345678A" gives null.
    return s.takeIf { it.length in 8..12 && it.all { c -> c.isDigit() } }
}

/**
 * Holds mutable per-instance state (locked identity, claimed interface, save counter) that every
 * Operation built from this receiver reads or changes.
 */
class EssentialReceiver(engine: UsbDeviceEngine) : UsbProductImpl(engine) {
    private companion object {
        /**
         * The bit that isBootloaderVersion tests in bcdDevice; a version with this bit set is
         * classed as bootloader mode.
         */
        private const val BOOTLOADER_VERSION_FLAG = 0x8000
    }

    /**
     * One bulk module shared by every operation and by each DFU executor. Kotlin runs property
     * initializers and init blocks in declaration order, so it exists before the register call
     * below.
     */
    val bulkModule = EssentialBulkModule()

    init {
        register(bulkModule)
    }

    /**
     * Set by mount so that unmount releases the same interface it claimed.
     */
    private var claimedInterface: UsbInterfaceDescriptor? = null
    /**
     * Identity of the last mounted device. unmount leaves it set, so isSameReceiverReplacement can
     * still match a device that re-enumerates after an unmount; it is null only before the first
     * mount.
     */
    private var lockedUsbIdentity: EssentialUsbIdentity? = null
    /**
     * Count of consecutive responses of type 5 or 6 seen by handleManualSave; any other response
     * type resets it to 0, and so does every save that is issued.
     */
    private var manualSaveCountDown = 0

    /**
     * super.mount runs first, then the identity is snapshotted before the interface lookup, so
     * even a device that makes mount throw leaves its identity recorded.
     */
    override fun mount(usbDevice: UsbDevice) {
        super.mount(usbDevice)

        usbDevice.descriptor().let {
            lockedUsbIdentity = EssentialUsbIdentity(
                vendorId = it.idVendor(),
                productId = it.idProduct(),
                version = it.bcdDevice(),
                portNumbers = usbDevice.portNumbers()
            )
        }

        // Picks the first interface whose class, subclass and protocol all read -1, which is 0xFF
        // as a signed byte and the USB vendor-specific code; a device without such an interface
        // makes mount throw IllegalStateException.
        val vendorSpecific = usbDevice.interfaces().firstOrNull {
            it.bInterfaceClass() == PHASE_ESSENTIAL_INTERFACE_CLASS &&
                    it.bInterfaceSubClass() == PHASE_ESSENTIAL_INTERFACE_SUB_CLASS &&
                    it.bInterfaceProtocol() == PHASE_ESSENTIAL_INTERFACE_PROTOCOL
        } ?: throw IllegalStateException("No vendor-specific interface found on Phase Essential device")

        // claimInterface only runs when openDevice() has a value, yet claimedInterface is set
        // either way, so unmount's release goes through the same null-checked path.
        openDevice().value?.claimInterface(vendorSpecific)
        claimedInterface = vendorSpecific
    }

    override fun unmount(usbDevice: UsbDevice) {
        // Releases before super.unmount while the opened device is still reachable; clearing the
        // field means a repeated unmount skips the release.
        claimedInterface?.let { openDevice().value?.releaseInterface(it) }
        claimedInterface = null
        super.unmount(usbDevice)
    }

    /**
     * A device is accepted either as a re-enumerated copy of the locked receiver or when its
     * serial equals lockedSerialNumber from the base class.
     */
    override fun shouldMount(usbDevice: UsbDevice): Boolean {
        if (isSameReceiverReplacement(usbDevice)) {
            return true
        }

        return usbDevice.serialNumber() == lockedSerialNumber
    }

    /**
     * Matches only after a previous mount has locked an identity, when both port paths are
     * non-empty and equal and VID and PID are unchanged.
     */
    private fun isSameReceiverReplacement(usbDevice: UsbDevice): Boolean {
        val locked = lockedUsbIdentity ?: return false
        val incomingPorts = usbDevice.portNumbers()
        // Empty port lists are rejected outright, so a device whose port path is unknown can only
        // be mounted by serial number.
        if (locked.portNumbers.isEmpty() || incomingPorts.isEmpty() ||
            locked.portNumbers != incomingPorts
        ) {
            return false
        }

        val incomingDescriptor = usbDevice.descriptor()
        if (incomingDescriptor.idVendor() != locked.vendorId ||
            incomingDescriptor.idProduct() != locked.productId
        ) {
            return false
        }

        // Example: a locked bcdDevice of 0x0102 and an incoming one of 0x8102 differ in the 0x8000
        // bit, so this is true and the device is accepted even when nothing is mounted.
        val bootloaderStateChanged =
            isBootloaderVersion(locked.version) != isBootloaderVersion(incomingDescriptor.bcdDevice())

        // Same port and VID/PID: treat it as the same receiver if a device is already mounted
        // or if it switched between normal and bootloader mode.
        return mountedDevice().value != null || bootloaderStateChanged
    }

    /**
     * Tests the flag: 0x8105 leaves 0x8000, which is non-zero, so true; 0x0105 leaves 0, so
     * false.
     */
    private fun isBootloaderVersion(version: UShort): Boolean {
        return (version.toInt() and BOOTLOADER_VERSION_FLAG) != 0
    }

    /**
     * 获取设备的通用状态信息，可以指定连接的出口设备
     */
    fun fetchGeneralStatusOperation(
        destination: Int = DESTINATION_RECEIVER_STM,
        timeout: Long = 3000,
        retry: Int = 2
    ): Operation<EssentialReceiver, GeneralStatus> =
        bulkModule.withOpenedDeviceOperation("fetchGeneralStatus") { _, _, _ ->
            bulkModule.readConfigPacket(
                destination,
                if (destination == DESTINATION_RECEIVER_STM) STM32_GENERAL_STATUS_REGISTER_ID else NRF52_GENERAL_STATUS_REGISTER_ID,
                COMMON_LIB_R_GS_READ_SPEC_REGS,
                32,
                timeout,
                retry
            ).map {
                // Each decoded read first hands the raw response to handleManualSave, which may
                // block for a register save before parsing runs.
                handleManualSave(it)
                // The parser receives the result of bulkModule.extractPayload, not the raw
                // response.
                bulkModule.extractPayload(it).parseGeneralStatus()
            }
        }

    /**
     * 获取NRF的通用状态信息
     */
    fun fetchNrfGeneralStatusOperation(
        timeout: Long = 3000,
        retry: Int = 2
    ): Operation<EssentialReceiver, GeneralStatus> =
        bulkModule.withOpenedDeviceOperation("fetchNrfGeneralStatus") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_NRF,
                NRF52_GENERAL_STATUS_REGISTER_ID,
                COMMON_LIB_R_GS_READ_SPEC_REGS,
                32,
                timeout,
                retry
            ).map {
                // The same read as fetchGeneralStatusOperation, with destination fixed at 3 and
                // the same GeneralStatus parser.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseGeneralStatus()
            }
        }

    /**
     * 保存寄存器
     */
    fun saveRegistersOperation(): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("saveRegisters") { _, _, _ ->
            val payload = ByteArray(4).apply {
                // Command byte 21 is the byte doSaveRegisters also sends; the other three bytes
                // stay zero.
                this[0] = GS_CMD_REGS_SAVE.toByte()
            }
            // Uses a timeout value of 6000, three times the 2000 that most reads and writes here
            // use.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_GENERAL_STATUS_REGISTER_ID,
                COMMON_LIB_W_GS_WRITE_CMD_REGS,
                payload,
                6000,
                0
            ).map {
                // Result.map runs this only on success: the counter is cleared so handleManualSave
                // starts a fresh count, and then the call blocks 2 seconds; on failure no wait
                // happens and the error is returned.
                manualSaveCountDown = 0
                // 等待保存完成后再允许后续操作
                waitForSaveRegistersSettle()
            }
        }

    /**
     * 重置设备
     */
    fun resetDeviceOperation(
        destination: Int = DESTINATION_RECEIVER_STM
    ): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("resetDevice") { _, _, _ ->
            val payload = ByteArray(4).apply {
                // Command byte 1 goes to the given destination (default 2); the response is mapped
                // to Unit without handleManualSave, so the counter keeps its value.
                this[0] = GS_CMD_RESET.toByte()
            }
            bulkModule.writeConfigPacket(
                destination,
                1,
                COMMON_LIB_W_GS_WRITE_CMD_REGS,
                payload,
                6000,
                0
            ).map { }
        }

    /**
     * 重置寄存器
     */
    fun resetRegistersOperation(
        destination: Int = DESTINATION_RECEIVER_STM
    ): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("resetRegisters") { _, _, _ ->
            val payload = ByteArray(4).apply {
                // Command byte 20 goes to the same register 15 as the other control bytes; like
                // resetDeviceOperation, it leaves manualSaveCountDown untouched.
                this[0] = GS_CMD_REGS_RESET.toByte()
            }
            bulkModule.writeConfigPacket(
                destination,
                1,
                COMMON_LIB_W_GS_WRITE_CMD_REGS,
                payload,
                6000,
                0
            ).map { }
        }

    /**
     * 获取当前连接的remote信息
     */
    fun fetchConnectedRemoteInfoOperation(deckId: DeckId): Operation<EssentialReceiver, RemoteInfoDescriptor> =
        bulkModule.withOpenedDeviceOperation("fetchConnectedRemoteInfo-${deckId.name}") { _, _, _ ->
            val register = if (deckId == DeckId.A) STM32_R_REMOTE_INFOS_R_CONNECTED_REMOTE_A_INFOS else STM32_R_REMOTE_INFOS_R_CONNECTED_REMOTE_B_INFOS
            // Register is 4 for deck A and 23 for any other deck, read with a length argument of
            // 36.
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_INFOS_REGISTER_ID,
                register,
                36,
                2000
            ).map {
                handleManualSave(it)
                bulkModule.extractPayload(it).parseRemoteInfoDescriptor()
            }
        }

    /**
     * 获取当前配对的remote信息
     */
    fun fetchPairedRemoteInfoOperation(deckId: DeckId): Operation<EssentialReceiver, RemoteInfoDescriptor> =
        bulkModule.withOpenedDeviceOperation("fetchPairedRemoteInfo-${deckId.name}") { _, _, _ ->
            val register = if (deckId == DeckId.A) STM32_R_REMOTE_INFOS_R_PAIRED_REMOTE_A_INFOS else STM32_R_REMOTE_INFOS_R_PAIRED_REMOTE_B_INFOS
            // Paired descriptors live at 42 and 61, which are 19 apart just as the connected ones
            // at 4 and 23 are.
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_INFOS_REGISTER_ID,
                register,
                36,
                2000
            ).map {
                handleManualSave(it)
                bulkModule.extractPayload(it).parseRemoteInfoDescriptor()
            }
        }

    /**
     * 获取电池信息
     */
    fun fetchBatteryInfoOperation(): Operation<EssentialReceiver, BatteryInfo> =
        bulkModule.withOpenedDeviceOperation("fetchBatteryInfo") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_BATTERY_REGISTER_ID,
                STM32_R_REMOTE_BATTERY_CHARGE_STATE_REGS,
                16,
                2000
            ).map {
                // Battery data has no deck split; its response still counts toward the manual-save
                // trigger.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseBatteryInfo()
            }
        }

    /**
     * 获取Remote Radio数据
     */
    fun fetchRemoteRadioDataOperation(deckId: DeckId): Operation<EssentialReceiver, RemoteRadioData> =
        bulkModule.withOpenedDeviceOperation("fetchRemoteRadioData-${deckId.name}") { _, _, _ ->
            val base = if (deckId == DeckId.A) 9 else 15
            // Integer arithmetic: deck A gives (36 + 18) / 4 = 54 / 4 = 13, and deck B gives (60 +
            // 18) / 4 = 78 / 4 = 19; both divisions leave a remainder of 2.
            val register = (base * 4 + 18) / 4

            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_DATA_PROCESSOR_ID,
                register,
                4,
                2000
            ).map {
                handleManualSave(it)
                val payload = bulkModule.extractPayload(it)
                // Dropping the first 2 payload bytes matches that remainder of 2 for both decks
                // before the V6 parser runs.
                payload.copyOfRange(2, payload.size).parseRemoteRadioDataV6()
            }
        }

    /**
     * 获取Remote标定偏移数据
     */
    fun fetchRemoteCalibrationOffsetOperation(deckId: DeckId): Operation<EssentialReceiver, RemoteCalibrationOffset> =
        bulkModule.withOpenedDeviceOperation("fetchRemoteCalibrationOffset-${deckId.name}") { _, _, _ ->
            val base = if (deckId == DeckId.A) 9 else 15

            // base + 4 gives 13 for deck A and 19 for deck B, the same registers
            // fetchRemoteRadioDataOperation computes, but here the payload is parsed from byte 0.
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_DATA_PROCESSOR_ID,
                base + 4,
                4,
                2000
            ).map {
                handleManualSave(it)
                bulkModule.extractPayload(it).parseRemoteCalibrationOffsetV6()
            }
        }

    /**
     * 获取Remote设置
     */
    fun fetchRemoteSettingsOperation(): Operation<EssentialReceiver, Pair<RemoteSettings, RemoteSettings>> =
        bulkModule.withOpenedDeviceOperation("fetchRemoteSettings") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_SETTINGS_REGISTER_ID,
                STM32_R_REMOTE_SETTINGS_SETTINGS_REGS,
                44,
                2000
            ).map {
                handleManualSave(it)
                val payload = bulkModule.extractPayload(it)
                val deckA = payload.parseRemoteSettings()
                // Deck A is parsed from the start of the payload and deck B from byte 20 to the
                // end, both from one read with a length argument of 44.
                val deckB = payload.copyOfRange(20, payload.size).parseRemoteSettings()
                deckA to deckB
            }
        }

    /**
     * 更新Remote颜色
     */
    fun updateRemoteColorOperation(colors: List<Color>, deckId: DeckId): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateRemoteColor-${deckId.name}") { _, _, _ ->
            val payload = encodeRemoteSettingsCommand(
                RemoteSettingsCmdType.LED,
                deckId,
                colors,
                0
            )
            // Colour, shutdown-time and double-tap updates all write to selector 10, register 33;
            // only the encoded command type and arguments tell them apart.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_SETTINGS_REGISTER_ID,
                STM32_W_REMOTE_SETTINGS_COLORS_REGS,
                payload,
                2000,
                0
            ).map { handleManualSave(it) }
        }

    /**
     * 更新关机时间
     */
    fun updateRemoteShutdownTimeOperation(shutdownTime: Int, deckId: DeckId): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateRemoteShutdownTime-${deckId.name}") { _, _, _ ->
            val payload = encodeRemoteSettingsCommand(
                RemoteSettingsCmdType.POWER_SHUTDOWN_TIME,
                deckId,
                List(4) { Color(0, 0, 0) },
                shutdownTime
            )
            // shutdownTime goes in the encoder's integer argument, and the colour list is four
            // all-zero Colors.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_SETTINGS_REGISTER_ID,
                STM32_W_REMOTE_SETTINGS_COLORS_REGS,
                payload,
                2000,
                0
            ).map { handleManualSave(it) }
        }

    /**
     * 更新双击标定设置
     */
    fun updateCalibrationDoubleTapOperation(enable: Boolean): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateCalibrationDoubleTap") { _, _, _ ->
            val cmdType = if (enable) {
                // Only the command type depends on enable; the deck is always A, the colours are
                // all zero and the integer argument is 0.
                RemoteSettingsCmdType.ENABLE_CALIBRATION_ON_DOUBLE_TAP
            } else {
                RemoteSettingsCmdType.DISABLE_CALIBRATION_ON_DOUBLE_TAP
            }
            val payload = encodeRemoteSettingsCommand(
                cmdType,
                DeckId.A,
                List(4) { Color(0, 0, 0) },
                0
            )
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_SETTINGS_REGISTER_ID,
                STM32_W_REMOTE_SETTINGS_COLORS_REGS,
                payload,
                2000,
                0
            ).map {handleManualSave(it) }
        }

    /**
     * 获取Timecode信息
     */
    fun fetchTimecodeInfoOperation(): Operation<EssentialReceiver, TimecodeRegisters> =
        bulkModule.withOpenedDeviceOperation("fetchTimecodeInfo") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_TIMECODE_REGISTER_ID,
                STM32_R_TIMECODE_INFOS_REGS,
                72,
                2000
            ).map {
                // One read with a length argument of 72 feeds parseTimecodeRegisters; updates go
                // to register 37 instead of 3.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseTimecodeRegisters()
            }
        }

    /**
     * 更新Timecode基础频率
     */
    fun updateTimecodeBaseFrequencyOperation(frequency: Float): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateTimecodeBaseFrequency") { _, _, _ ->
            val payload = encodeTimecodeFloatCmd(TimecodeCmd.SET_BASE_FREQ, frequency)
            // Base frequency, vinyl speed, minimum speed threshold and noise-map kind all write to
            // selector 4, register 37; float values go through encodeTimecodeFloatCmd and integer
            // ones through encodeTimecodeIntegerCmd.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_TIMECODE_REGISTER_ID,
                STM32_W_TIMECODE_CMD_VALUE_REGS,
                payload,
                2000,
                0
            ).map {handleManualSave(it) }
        }

    /**
     * 更新Vinyl速度
     */
    fun updateTimecodeVinylSpeedOperation(speed: VinylSpeed): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateTimecodeVinylSpeed") { _, _, _ ->
            val payload = encodeTimecodeIntegerCmd(TimecodeCmd.SET_BASE_VINYL_SPEED, speed.value)
            // Sends speed.value rather than the enum's ordinal.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_TIMECODE_REGISTER_ID,
                STM32_W_TIMECODE_CMD_VALUE_REGS,
                payload,
                2000,
                0
            ).map {handleManualSave(it) }
        }

    /**
     * 更新最小速度阈值
     */
    fun updateTimecodeMinSpeedThresholdOperation(speed: Float): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateTimecodeMinSpeedThreshold") { _, _, _ ->
            val payload = encodeTimecodeFloatCmd(TimecodeCmd.SET_MIN_SPEED_THRESHOLD, speed)
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_TIMECODE_REGISTER_ID,
                STM32_W_TIMECODE_CMD_VALUE_REGS,
                payload,
                2000,
                0
            ).map {handleManualSave(it) }
        }

    /**
     * 获取噪声图类型
     */
    fun fetchNoisemapOperation(): Operation<EssentialReceiver, NoisemapKind> =
        bulkModule.withOpenedDeviceOperation("fetchNoisemap") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_TIMECODE_REGISTER_ID,
                STM32_R_TIMECODE_NOISEMAP_KIND,
                4,
                2000
            ).map {
                handleManualSave(it)
                // Only the first payload byte is used; masking keeps it in 0..255, so a byte read
                // as -2 becomes 254 before NoisemapKind.fromValue looks it up.
                val value = bulkModule.extractPayload(it)[0].toInt() and 0xFF
                NoisemapKind.fromValue(value)
            }
        }

    /**
     * 更新噪声图类型
     */
    fun updateNoisemapOperation(kind: NoisemapKind): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateNoisemap") { _, _, _ ->
            val payload = encodeTimecodeIntegerCmd(TimecodeCmd.SET_NOISEMAP_KIND, kind.value)
            // also runs on success and on failure alike, so the 1 second pause happens before the
            // result is inspected in both cases.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_TIMECODE_REGISTER_ID,
                STM32_W_TIMECODE_CMD_VALUE_REGS,
                payload,
                2000,
                0
            ).also { Thread.sleep(1000) }.map {handleManualSave(it) } // 写入后等待 1 秒再处理响应
        }

    /**
     * 获取TC radio设置
     */
    fun fetchRadioSettingsOperation(): Operation<EssentialReceiver, RadioSettings> =
        bulkModule.withOpenedDeviceOperation("fetchRadioSettings") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_PAIRING_REGISTER_ID,
                STM32_R_PAIRING_RADIO_SETTINGS,
                4,
                2000
            ).map {
                // Radio settings are read from selector 6, register 12, while radio and pairing
                // commands are written to register 41.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseRadioSettings()
            }
        }

    /**
     * 更新TC radio设置
     */
    fun updateRadioSettingsOperation(settings: RadioSettings): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateRadioSettings") { _, _, _ ->
            val payload = encodeRadioSettingsCommand(PairingCmd.RADIO_SET_SETTINGS, settings)
            // Radio settings and pairing commands share selector 6, register 41; the PairingCmd
            // value inside the payload selects the action.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_PAIRING_REGISTER_ID,
                STM32_W_PAIRING_CMD_REGS,
                payload,
                2000,
                0
            ).map {handleManualSave(it) }
        }

    /**
     * 触发自动配对
     */
    fun autoPairingOperation(): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("autoPairing") { _, _, _ ->
            val payload = encodePairingCommand(PairingCmd.PERFORM_PAIRING)
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_PAIRING_REGISTER_ID,
                STM32_W_PAIRING_CMD_REGS,
                payload,
                2000,
                0
            ).map {
                // On pairing success the counter is cleared and a register save is issued at once,
                // blocking about 2 seconds; the pairing response itself is never passed to
                // handleManualSave.
                manualSaveCountDown = 0
                doSaveRegisters()
            }
        }

    /**
     * 获取标定状态
     */
    fun fetchCalibrationStatusOperation(): Operation<EssentialReceiver, CalibrationData> =
        bulkModule.withOpenedDeviceOperation("fetchCalibrationStatus") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_CALIBRATION_REGISTER_ID,
                STM32_R_REMOTE_CALIBRATION_STATUS_REGS,
                4,
                2000
            ).map {
                // Reads selector 12, register 3 with a length argument of 4, the same location
                // fetchCalibrationStatusF6Operation reads.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseCalibrationData()
            }
        }

    /**
     * 获取标定状态（F6 格式解析）
     */
    fun fetchCalibrationStatusF6Operation(): Operation<EssentialReceiver, CalibrationDataF6> =
        bulkModule.withOpenedDeviceOperation("fetchCalibrationStatusF6") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_CALIBRATION_REGISTER_ID,
                STM32_R_REMOTE_CALIBRATION_STATUS_REGS,
                4,
                2000
            ).map {
                // Identical read to fetchCalibrationStatusOperation; only the parser differs.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseCalibrationDataF6()
            }
        }

    /**
     * 获取标定信息
     */
    fun fetchCalibrationInfosOperation(): Operation<EssentialReceiver, List<CalibrationInfo>> =
        bulkModule.withOpenedDeviceOperation("fetchCalibrationInfos") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_CALIBRATION_REGISTER_ID,
                STM32_R_REMOTE_CALIBRATION_INFO_REGS,
                64,
                2000
            ).map {
                // Calibration infos come from register 4 with a length argument of 64 and are
                // parsed into a list.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseCalibrationInfos()
            }
        }

    /**
     * 开始标定
     */
    fun startCalibrationOperation(): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("startCalibration") { _, _, _ ->
            val timestamp = System.currentTimeMillis() / 1000
            // The timestamp is whole seconds since the epoch, truncated by integer division:
            // 12_345 ms gives 12.
            val payload = encodeCalibrationCommand(CalibrationCmd.START, timestamp)
            // The response is mapped to Unit without handleManualSave, so starting calibration
            // leaves the counter unchanged.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_REMOTE_CALIBRATION_REGISTER_ID,
                STM32_W_REMOTE_CALIBRATION_CMD_REGS,
                payload,
                2000,
                0
            ).map { }
        }

    /**
     * 获取用户存储
     */
    fun fetchUserStorageOperation(): Operation<EssentialReceiver, UserStorage> =
        bulkModule.withOpenedDeviceOperation("fetchUserStorage") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_APP_CONFIG_REGISTER_ID,
                STM32_W_APP_CONFIG_CMD_REGS,
                116,
                1000
            ).map {
                // User storage uses timeout 1000 and selector 2, register 7, with a length
                // argument of 116.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseUserStorage()
            }
        }

    /**
     * 更新用户存储
     */
    fun updateUserStorageOperation(storage: UserStorage): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateUserStorage") { _, _, _ ->
            val payload = encodeUserStorage(storage)
            // Writes to the same selector 2, register 7 that fetchUserStorageOperation reads.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_APP_CONFIG_REGISTER_ID,
                STM32_W_APP_CONFIG_CMD_REGS,
                payload,
                1000,
                0
            ).map {handleManualSave(it) }
        }

    /**
     * 获取USB信息
     */
    fun fetchUsbInfoOperation(): Operation<EssentialReceiver, UsbInfo> =
        bulkModule.withOpenedDeviceOperation("fetchUsbInfo") { _, _, _ ->
            bulkModule.readConfigPacket(
                DESTINATION_RECEIVER_STM,
                USB_REGISTER_ZONE_ID,
                USB_READ_OFFSET,
                8,
                2000
            ).map {
                // USB info is read from register 3, while USB commands are written to register 21
                // of the same selector 17.
                handleManualSave(it)
                bulkModule.extractPayload(it).parseUsbInfo()
            }
        }

    /**
     * 发送USB命令
     */
    fun sendUsbCommandOperation(cmd: UsbCmd, color: Color? = null, boolValue: Boolean? = null): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("sendUsbCommand") { _, _, _ ->
            val payload = encodeUsbCommand(cmd, color, boolValue)
            // color and boolValue are forwarded to encodeUsbCommand exactly as given, including
            // null.
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                USB_REGISTER_ZONE_ID,
                USB_WRITE_OFFSET,
                payload,
                2000,
                0
            ).map {handleManualSave(it) }
        }

    /**
     * 获取Remote统计信息
     */
    fun fetchRemoteStatsOperation(deckId: DeckId): Operation<EssentialReceiver, RemoteStats> =
        bulkModule.withOpenedDeviceOperation("fetchRemoteStats-${deckId.name}") { _, _, _ ->
            val destination = if (deckId == DeckId.A) DESTINATION_REMOTE_A_NRF else DESTINATION_REMOTE_B_NRF
            // 0x25 is 37; the second read starts 25 higher, at 62.
            val register = 0x25
            // Deck A reads from destination 6 and deck B from 10. Neither read is passed to
            // handleManualSave, so polling stats leaves manualSaveCountDown untouched.
            bulkModule.readConfigPacket(
                destination,
                NRF52_STATS_REGISTER_ID,
                register,
                100,
                2000
            ).mapCatching {
                val payload1 = bulkModule.extractPayload(it)
                // The second read runs only after the first succeeded; mapCatching turns a
                // getOrThrow failure into a failed Result instead of a thrown exception.
                val payload2 = bulkModule.readConfigPacket(
                    destination,
                    NRF52_STATS_REGISTER_ID,
                    register + 25,
                    100,
                    2000
                ).getOrThrow().let {
                    bulkModule.extractPayload(it)
                }
                // Both payloads are joined in read order before parsing.
                (payload1 + payload2).parseRemoteStats()
            }
        }

    /**
     * 更新bootloader
     */
    fun updateBootloaderOperation(): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("updateBootloader") { _, _, _ ->
            val payload = ByteArray(4).apply {
                // Command byte 1 goes to selector 16, register 10, not to the register 15 used by
                // resetDeviceOperation.
                this[0] = 1
            }
            bulkModule.writeConfigPacket(
                DESTINATION_RECEIVER_STM,
                STM32_BOOTLOADER_UPDATE_REGISTER_ID,
                STM32_W_BOOTLOADER_UPDATE_CMD_REGS,
                payload,
                6000,
                0
            ).map { }
        }

    /**
     * 跳转到bootloader
     */
    fun jumpToBootloaderOperation(
        destination: Int = DESTINATION_RECEIVER_STM
    ): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("jumpToBootloader") { _, _, _ ->
            val payload = ByteArray(4).apply {
                // Command byte 30 goes to register 15; exitBootloaderOperation sends 31 to the
                // same register.
                this[0] = GS_CMD_BOOTLOADER_JUMP.toByte()
            }
            // The write result is ignored; the operation always reports success.
            bulkModule.writeConfigPacket(
                destination,
                if (destination == DESTINATION_RECEIVER_STM) STM32_GENERAL_STATUS_REGISTER_ID else NRF52_GENERAL_STATUS_REGISTER_ID,
                COMMON_LIB_W_GS_WRITE_CMD_REGS,
                payload,
                6000,
                0
            )
            Result.success(Unit)
        }

    /**
     * Resolves the MWM serial of the DFU target: 6 and 10 read the connected remote A/B,
     * anything else reads the receiver's general status, falling back to the locked serial.
     */
    fun resolveDeviceSerial(destination: Int): String =
        when (destination) {
            // runBlocking blocks the calling thread until the read finishes; each lookup builds
            // its own OperationsContext.
            DESTINATION_REMOTE_A_NRF -> runBlocking {
                val descriptor = fetchConnectedRemoteInfoOperation(DeckId.A).execute(this@EssentialReceiver, OperationsContext())
                    .getOrNull()
                // A failed read, a missing serial or a value rejected by validMwmSerialOrNull
                // yields an empty string; remotes have no further fallback.
                descriptor?.mwmSerial.validMwmSerialOrNull() ?: ""
            }

            DESTINATION_REMOTE_B_NRF -> runBlocking {
                val descriptor = fetchConnectedRemoteInfoOperation(DeckId.B).execute(this@EssentialReceiver, OperationsContext())
                    .getOrNull()
                descriptor?.mwmSerial.validMwmSerialOrNull() ?: ""
            }

            else -> runBlocking {
                // Tries the receiver's own status serial first, then lockedSerialNumber, and
                // finally an empty string.
                val status = fetchGeneralStatusOperation(DESTINATION_RECEIVER_STM).execute(this@EssentialReceiver, OperationsContext())
                    .getOrNull()
                status?.mwmSerial.validMwmSerialOrNull()
                    ?: lockedSerialNumber.validMwmSerialOrNull()
                    ?: ""
            }
        }

    /**
     * DFU Story構築関数。呼び出しごとに新しい executor とログを使用します。
     */
    fun dfuStory(
        firmwareData: ByteArray,
        destination: Int
    ): Story<EssentialReceiver, Unit> =
        dfuStory(firmwareData, destination, resolveDeviceSerial(destination))

    /**
     * Everything before storyBuilder runs eagerly when the story is built: signing can throw
     * through getOrThrow before any Story exists, and padding, chunk count, CRC and the chunk
     * iterator are computed once.
     */
    fun dfuStory(
        firmwareData: ByteArray,
        destination: Int,
        deviceSerial: String
    ): Story<EssentialReceiver, Unit> {
        val executor = EssentialDfuExecutor(bulkModule)

        // 署名したファームウェアをパディングしてチャンクに分割
        val signedFwData = FirmwareSigner.signFirmware(
            firmwareData = firmwareData,
            destination = destination,
            deviceSerial = deviceSerial
        ).getOrThrow()
        // The chunk count and CRC are taken from the padded bytes, so they describe exactly the
        // bytes the iterator will send.
        val paddedFwData = executor.padFirmware(signedFwData)
        // Integer division: 4096 padded bytes give 64 chunks.
        val chunkNum = paddedFwData.size / DFU_CHUNK_SIZE
        val checksum = crc32(paddedFwData)
        val chunkIter = ChunkedBufferIterator(ByteBuffer.wrap(paddedFwData), DFU_CHUNK_SIZE)

        // One log is shared by the stop, erase and chunk-write steps of this story.
        val log = DfuAttemptLog(destination, chunkNum, checksum)

        return storyBuilder("dfu-$destination") {
            // Steps run in the listed order: stop, send chunk count and checksum, start, erase,
            // write every chunk, verify, launch.
            operation("dfu-stop") { rcv, ctx -> StopDfuStep(log, executor, destination)(rcv, ctx) }
            operation("dfu-characteristics") { rcv, ctx -> CharacteristicsStep(executor, destination, chunkNum, checksum)(rcv, ctx) }
            operation("dfu-start") { rcv, ctx -> StartDfuStep(executor, destination)(rcv, ctx) }
            operation("dfu-erase") { rcv, ctx -> EraseStep(executor, destination, log)(rcv, ctx) }
            // Adds one dfu-chunk operation per 64-byte slice from chunkIter; ChunkStep reads the
            // current slice from the context under key, and also receives chunkNum.
            withRepeat(chunkIter, "dfu-chunks") { key ->
                operation("dfu-chunk") { rcv, context ->
                    ChunkStep(key, executor, destination, log, chunkNum)(rcv, context)
                }
            }
            operation("dfu-verify") { rcv, ctx -> rcv.verifyDfuSoftware(executor, destination, ctx) }
            operation("dfu-launch") { rcv, ctx -> rcv.launchDfuApplication(executor, destination, ctx) }
        }
    }


    /**
     * bootloaderを終了し、モジュールを起動
     */
    fun exitBootloaderOperation(
        destination: Int = DESTINATION_RECEIVER_STM
    ): Operation<EssentialReceiver, Unit> =
        bulkModule.withOpenedDeviceOperation("exitBootloader") { _, _, _ ->
            val payload = ByteArray(4).apply {
                // Command byte 31 goes to register 15 at the given destination (default 2).
                this[0] = GS_CMD_BOOTLOADER_EXIT.toByte()
            }
            bulkModule.writeConfigPacket(
                destination,
                if (destination == DESTINATION_RECEIVER_STM) STM32_GENERAL_STATUS_REGISTER_ID else NRF52_GENERAL_STATUS_REGISTER_ID,
                COMMON_LIB_W_GS_WRITE_CMD_REGS,
                payload,
                6000,
                0
            )
            // As in jumpToBootloaderOperation, success is returned whatever writeConfigPacket
            // produced.
            Result.success(Unit)
        }

    /**
     * Handle manual save tracking based on response type
     */
    private fun handleManualSave(response: ByteArray) {
        // The type is read from the raw response, before extractPayload.
        val responseType = bulkModule.getResponseType(response)
        when (responseType) {
            // Example: types 5 then 6 bring the counter to 2 and trigger a save; 5, 0, 6 resets it
            // at the 0 and ends at 1 with no save.
            PHASE_CONFIG_READ_RESPONSE_SAVE_ID, PHASE_CONFIG_WRITE_RESPONSE_SAVE_ID -> {
                manualSaveCountDown++
                if (manualSaveCountDown >= MANUAL_SAVE_COUNT_DOWN) {
                    manualSaveCountDown = 0
                    // The save runs synchronously inside the caller's map, so that read or write
                    // returns only after about 2 more seconds.
                    doSaveRegisters()
                }
            }

            else -> {
                manualSaveCountDown = 0
            }
        }
    }

    /**
     * Perform register save operation (synchronous, used internally)
     */
    private fun doSaveRegisters() {
        // Same payload and target as saveRegistersOperation, but the write result is discarded and
        // the counter is left alone; its callers clear it themselves.
        val payload = ByteArray(4).apply {
            this[0] = GS_CMD_REGS_SAVE.toByte()
        }
        bulkModule.writeConfigPacket(
            DESTINATION_RECEIVER_STM,
            STM32_GENERAL_STATUS_REGISTER_ID,
            COMMON_LIB_W_GS_WRITE_CMD_REGS,
            payload,
            6000,
            0
        )
        waitForSaveRegistersSettle()
    }

    private fun waitForSaveRegistersSettle() {
        // A fixed 2000 ms sleep on the calling thread; both save paths wait here before any later
        // command is sent.
        Thread.sleep(SAVE_REGISTERS_SETTLE_DELAY_MS)
    }
}
