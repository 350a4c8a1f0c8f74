/*
 * Defines the numbers the SDK uses to find the Essential device over USB and to address its
 * packets, destinations, chip registers, commands and application kinds. These values must match
 * the device side exactly.
 */
package com.veltanix.sdk.product.essential.protocol

/** Essential USB device identifiers. */
const val PHASE_ESSENTIAL_VENDOR_ID: Short = 0x00F1
/**
 * The ids are typed Short to fit 16-bit USB descriptor fields. Both values are below 0x7FFF, so
 * they stay positive.
 */
const val PHASE_ESSENTIAL_PRODUCT_ID: Short = 0x01F1

/** USB interface identifiers. */
const val PHASE_ESSENTIAL_INTERFACE_CLASS: Byte = 0xFF.toByte()
/**
 * As an interface class, 0xFF is the USB vendor-specific code. As a Byte it reads as -1, so
 * compare it as a Byte, not as the Int 255.
 */
const val PHASE_ESSENTIAL_INTERFACE_SUB_CLASS: Byte = 0xFF.toByte()
const val PHASE_ESSENTIAL_INTERFACE_PROTOCOL: Byte = 0xFF.toByte()
const val PHASE_ESSENTIAL_INTERFACE_NUMBER: Int = 0

/** Configuration packet header layout. */
const val CONFIG_DATA_OFFSET: Int = 12

/**
 * Config packet identifiers.
 */
const val PHASE_CONFIG_WRITE_ID: Int = 1
/**
 * Config ids 1 to 6 sit apart from DFU ids 10 to 13 and data ids 20 and 21, so no id is shared
 * between groups.
 */
const val PHASE_CONFIG_WRITE_RESPONSE_ID: Int = 2
const val PHASE_CONFIG_READ_ID: Int = 3
const val PHASE_CONFIG_READ_RESPONSE_ID: Int = 4
const val PHASE_CONFIG_WRITE_RESPONSE_SAVE_ID: Int = 5
const val PHASE_CONFIG_READ_RESPONSE_SAVE_ID: Int = 6

/**
 * DFU / data identifiers.
 */
const val PHASE_DFU_OPERATION_ID: Int = 10
const val PHASE_DFU_CHARACTERISTICS_ID: Int = 11
const val PHASE_DFU_CHUNK_ID: Int = 12
const val PHASE_DFU_RESPONSE_ID: Int = 13
const val PHASE_DATA_MASTER: Int = 20
const val PHASE_DATA_SLAVE: Int = 21

/**
 * Command / data destinations.
 */
const val DESTINATION_INV: Int = 0
/**
 * Every destination fits in 4 bits (0..15), and the ANY values 13 to 15 sit at the top of that
 * range.
 */
const val DESTINATION_USB: Int = 1
const val DESTINATION_RECEIVER_STM: Int = 2
const val DESTINATION_RECEIVER_NRF: Int = 3
const val DESTINATION_REMOTE_A_NRF: Int = 6
const val DESTINATION_REMOTE_A_SAM: Int = 7
const val DESTINATION_REMOTE_B_NRF: Int = 10
const val DESTINATION_REMOTE_B_SAM: Int = 11
const val DESTINATION_ANY_REMOTE_SAM: Int = 13
const val DESTINATION_ANY_REMOTE_NRF: Int = 14
const val DESTINATION_ANY: Int = 15

/**
 * Register IDs - STM32.
 */
const val STM32_GENERAL_STATUS_REGISTER_ID: Int = 1
/**
 * STM32 ids 1..16 overlap NRF52 ids 1..8, so a register id alone does not name a register without
 * its chip.
 */
const val STM32_APP_CONFIG_REGISTER_ID: Int = 2
const val STM32_BUTTON_REGISTER_ID: Int = 3
const val STM32_TIMECODE_REGISTER_ID: Int = 4
const val STM32_REMOTE_DATA_PROCESSOR_ID: Int = 5
const val STM32_PAIRING_REGISTER_ID: Int = 6
const val STM32_REMOTE_DETECT_REGISTER_ID: Int = 7
const val STM32_REMOTE_CONNECT_REGISTER_ID: Int = 8
const val STM32_REMOTE_POWER_REGISTER_ID: Int = 9
const val STM32_REMOTE_SETTINGS_REGISTER_ID: Int = 10
const val STM32_REMOTE_BATTERY_REGISTER_ID: Int = 11
const val STM32_REMOTE_CALIBRATION_REGISTER_ID: Int = 12
const val STM32_DEBUG_REGISTER_ID: Int = 13
const val STM32_REMOTE_INFOS_REGISTER_ID: Int = 14
const val STM32_RADIO_STATS_REGISTER_ID: Int = 15
const val STM32_BOOTLOADER_UPDATE_REGISTER_ID: Int = 16

/**
 * Register IDs - NRF52.
 */
const val NRF52_GENERAL_STATUS_REGISTER_ID: Int = 1
const val NRF52_POWER_REGISTER_ID: Int = 2
const val NRF52_ENERGY_SAVING_REGISTER_ID: Int = 3
const val NRF52_LEDS_REGISTER_ID: Int = 4
const val NRF52_RADIO_REGISTER_ID: Int = 5
const val NRF52_BOOTLOADER_UPDATE_REGISTER_ID: Int = 6
const val NRF52_STATS_REGISTER_ID: Int = 7
const val NRF52_DEBUG_REGISTER_ID: Int = 8

/** Shared common-library register definitions. */
const val COMMON_LIB_R_GS_READ_SPEC_REGS: Int = 3
/**
 * The read values rise as 3, 4, 7 and 11, and the write values 15 and 16 come after all of them.
 */
const val COMMON_LIB_R_GS_READ_MWM_SERIAL_REGS: Int = 4
const val COMMON_LIB_R_GS_READ_DEVICE_SERIAL_REGS: Int = 7
const val COMMON_LIB_R_GS_READ_RESERVED_REGS: Int = 11
const val COMMON_LIB_W_GS_WRITE_CMD_REGS: Int = 15
const val COMMON_LIB_W_GS_WRITE_RESERVED_REGS: Int = 16

/**
 * STM32 register-specific register ids.
 */
const val STM32_R_REMOTE_INFOS_R_REMOTES_REGS_EVENT: Int = 3
/**
 * The connected and paired info blocks for remotes A and B start 19 apart: 4, 23, 42 and 61.
 */
const val STM32_R_REMOTE_INFOS_R_CONNECTED_REMOTE_A_INFOS: Int = 4
const val STM32_R_REMOTE_INFOS_R_CONNECTED_REMOTE_B_INFOS: Int = 23
const val STM32_R_REMOTE_INFOS_R_PAIRED_REMOTE_A_INFOS: Int = 42
const val STM32_R_REMOTE_INFOS_R_PAIRED_REMOTE_B_INFOS: Int = 61

/**
 * Many of these share the value 3. Each belongs to a different register id, so the equal values do
 * not clash.
 */
const val STM32_R_REMOTE_SETTINGS_SETTINGS_REGS: Int = 3
const val STM32_W_REMOTE_SETTINGS_COLORS_REGS: Int = 33
const val STM32_R_REMOTE_BATTERY_CHARGE_STATE_REGS: Int = 3
const val STM32_R_REMOTES_DATAS: Int = 3
const val STM32_R_TIMECODE_INFOS_REGS: Int = 3
const val STM32_R_TIMECODE_NOISEMAP_KIND: Int = 35
const val STM32_W_TIMECODE_CMD_VALUE_REGS: Int = 37
const val STM32_R_PAIRING_RADIO_SETTINGS: Int = 12
const val STM32_W_PAIRING_CMD_REGS: Int = 41
const val STM32_R_REMOTE_CALIBRATION_STATUS_REGS: Int = 3
const val STM32_R_REMOTE_CALIBRATION_INFO_REGS: Int = 4
const val STM32_W_REMOTE_CALIBRATION_CMD_REGS: Int = 30
const val STM32_W_APP_CONFIG_CMD_REGS: Int = 7
const val STM32_R_DEBUG_OVERALL_LOG_COUNT_REGS: Int = 3
const val STM32_W_BOOTLOADER_UPDATE_CMD_REGS: Int = 10

/**
 * Command / general status values.
 */
const val GS_CMD_NONE: Int = 0
/**
 * Commands are grouped by tens: reset 1, power 10 and 11, register reset and save 20 and 21,
 * bootloader 30 and 31, and device custom 40.
 */
const val GS_CMD_RESET: Int = 1
const val GS_CMD_POWER_OFF: Int = 10
const val GS_CMD_POWER_CUSTOM_1: Int = 11
const val GS_CMD_REGS_RESET: Int = 20
const val GS_CMD_REGS_SAVE: Int = 21
const val GS_CMD_BOOTLOADER_JUMP: Int = 30
const val GS_CMD_BOOTLOADER_EXIT: Int = 31
const val GS_CMD_DEVICE_CUSTOM_1: Int = 40

/**
 * Application kinds.
 */
const val APP_KIND_INV: Int = 0
/**
 * APP_KIND_OTHER is 0x0F, which is 15, the highest 4-bit value.
 */
const val APP_KIND_BOOTLOADER: Int = 1
const val APP_KIND_APP: Int = 2
const val APP_KIND_UPDATER: Int = 3
const val APP_KIND_OTHER: Int = 0x0F

/**
 * Manual save specification.
 */
const val MANUAL_SAVE_COUNT_DOWN: Int = 2

/**
 * USB register zone identifier and offsets.
 */
const val USB_REGISTER_ZONE_ID: Int = 17
/**
 * Zone 17 is one past the highest STM32 register id, 16. The read and write offsets within it
 * differ by 18.
 */
const val USB_READ_OFFSET: Int = 3
const val USB_WRITE_OFFSET: Int = 21
