/*
 * A part of a USB product that works on the product's opened device: told when a device is
 * mounted and unmounted, and given helpers that run a block against the opened device.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.flow.StateFlow

/**
 * A module registered on a [UsbProductImpl], which shares its opened-device flow with it.
 */
interface UsbProductModuleInterface {
    /** The product's opened device, null while none is open. */
    var openedDeviceFlow: StateFlow<UsbOpenedDevice?>

    /** Called once [usbDevice] is opened. */
    fun onMount(usbDevice: UsbDevice)

    /** Called before the device is closed. */
    fun onUnmount()

    /** Runs [block] on the opened device, or fails with [NoOpenDeviceException]. */
    fun <T> withOpenedDevice(block: (UsbOpenedDevice) -> Result<T>): Result<T> {
        val device = openedDeviceFlow.value ?: return Result.failure(NoOpenDeviceException())
        return block(device)
    }

    /** An [Operation] named [name] that runs [block] on the device open when it executes. */
    fun <R, T> withOpenedDeviceOperation(
        name: String,
        block: (R, OperationsContext, UsbOpenedDevice) -> Result<T>,
    ): Operation<R, T> = Operation(name) { receiver, context ->
        withOpenedDevice { device -> block(receiver, context, device) }
    }

    /** No device is open. */
    class NoOpenDeviceException : Exception("No opened USB device")
}
