/*
 * Gives each chip family the byte offset where its firmware header begins.
 */
package com.veltanix.sdk.product.essential.dfu

enum class FirmwareChip(val headerOffset: Int) {
    STM32(0x1C8),
    NRF52(0x400),
}
