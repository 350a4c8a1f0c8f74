/*
 * The standard USB descriptors the SDK reads: device, interface and endpoint.
 */
package com.veltanix.sdk.usb.core.usbstandard

/** Standard device descriptor. */
interface UsbDeviceDescriptor {
    fun idVendor(): Short
    fun idProduct(): Short
    fun bcdDevice(): UShort
}

/** Standard interface descriptor. */
interface UsbInterfaceDescriptor {
    fun bInterfaceClass(): Byte
    fun bInterfaceSubClass(): Byte
    fun bInterfaceProtocol(): Byte
    fun endpoints(): List<UsbEndpointDescriptor>
}

/** Standard endpoint descriptor. */
interface UsbEndpointDescriptor {
    /** True for an IN (device to host) endpoint. */
    fun isIn(): Boolean
    fun wMaxPacketSize(): Int
}
