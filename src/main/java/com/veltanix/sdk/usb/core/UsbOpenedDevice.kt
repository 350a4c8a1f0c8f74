/*
 * An opened USB device: interface claims and bulk transfers.
 */
package com.veltanix.sdk.usb.core

import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor
import java.nio.ByteBuffer

/**
 * Transfers to and from an opened device.
 */
interface UsbOpenedDevice {
    /** Claims [usbInterface] for this process. */
    fun claimInterface(usbInterface: UsbInterfaceDescriptor)

    /** Releases a claimed [usbInterface]. */
    fun releaseInterface(usbInterface: UsbInterfaceDescriptor)

    /**
     * Bulk transfer on [endpoint]: an OUT endpoint sends the buffer's remaining bytes, an IN
     * endpoint writes what it received into the buffer from its position.
     */
    fun bulkTransfer(endpoint: UsbEndpointDescriptor, buffer: ByteBuffer, timeoutMs: Long): TransferResult

    /** Clears a halt (stall) on [endpoint]. */
    fun clearHalt(endpoint: UsbEndpointDescriptor): TransferResult

    /** Closes the device. */
    fun close()
}
