/*
 * Connects Essential receivers to the generic USB product registry. For each device it is given,
 * it builds a receiver only when the descriptor's vendor and product IDs match, and returns null
 * otherwise. The removal delay, ten seconds by default, is passed straight to the base registry.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.UsbProductRegistry
import com.veltanix.sdk.product.essential.protocol.PHASE_ESSENTIAL_PRODUCT_ID
import com.veltanix.sdk.product.essential.protocol.PHASE_ESSENTIAL_VENDOR_ID
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Creates an [EssentialReceiver] for any connected USB device whose descriptor matches
 * the receiver's VID/PID.
 */
class EssentialReceiverRegistry(
    usbDeviceEngine: UsbDeviceEngine,
    removeScheduleDuration: Duration = 10.toDuration(DurationUnit.SECONDS),
) : UsbProductRegistry<EssentialReceiver>(
    usbDeviceEngine = usbDeviceEngine,
    removeScheduleDuration = removeScheduleDuration,
) {
    override fun createNewProduct(usbDevice: UsbDevice): EssentialReceiver? {
        val descriptor = usbDevice.descriptor()
        // The vendor check comes first, so a device from another vendor returns null before its
        // product ID is read.
        if (descriptor.idVendor() != PHASE_ESSENTIAL_VENDOR_ID) return null
        if (descriptor.idProduct() != PHASE_ESSENTIAL_PRODUCT_ID) return null
        // The receiver is built from the registry's engine, not from usbDevice.
        return EssentialReceiver(usbDeviceEngine)
    }
}
