/*
 * The USB engine the SDK's caller hands in: the devices it sees and a way to open one.
 */
package com.veltanix.sdk.usb.core

import kotlinx.coroutines.flow.StateFlow

/**
 * Enumerates USB devices and opens them. Implemented by the SDK's caller.
 */
interface UsbDeviceEngine {
    /** Devices currently plugged in; a new list is emitted on every plug and unplug. */
    val devices: StateFlow<List<UsbDevice>>

    /** Opens [device] for transfers. */
    fun open(device: UsbDevice): UsbOpenedDevice
}
