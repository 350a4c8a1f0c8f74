/*
 * Lists update targets, each pairing a short label with a chip; only RECEIVER_STM uses STM32, the
 * others NRF52.
 */
package com.veltanix.sdk.product.essential.dfu

enum class EssentialUpdateTarget(
    val label: String,
    val chip: FirmwareChip,
) {
    RECEIVER_STM("stm", FirmwareChip.STM32),
    RECEIVER_NRF("nrf", FirmwareChip.NRF52),
    REMOTE_A("remote-a", FirmwareChip.NRF52),
    REMOTE_B("remote-b", FirmwareChip.NRF52),
    REMOTES("remotes", FirmwareChip.NRF52),
}
