/*
 * One enumerated USB device: its descriptors, port path and serial.
 */
package com.veltanix.sdk.usb.core

import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor

/**
 * A device as the engine enumerated it; every enumeration is a new object.
 */
interface UsbDevice {
    /** The device descriptor. */
    fun descriptor(): UsbDeviceDescriptor

    /** Hub port path from the root, e.g. [1, 4]; empty when unknown. */
    fun portNumbers(): List<UShort>

    /** Interface descriptors of the active configuration. */
    fun interfaces(): List<UsbInterfaceDescriptor>

    /** The serial number string, or null when the device has none. */
    fun serialNumber(): String?
}
