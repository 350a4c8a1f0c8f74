/*
 * Stand-in for the USB engine, which the SDK's caller supplies: the list of plugged devices and
 * the opening of a stand-in receiver's enumeration.
 */
package stubs

import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** An engine whose devices are whatever was plugged and not yet unplugged. */
class SimulatedUsbEngine : UsbDeviceEngine {
    /** The plugged devices, in plugging order. */
    override val devices = MutableStateFlow<List<UsbDevice>>(emptyList())

    /** Adds [device] to [devices]. */
    fun plug(device: UsbDevice) = devices.update { it + device }

    /** Removes [device] from [devices]. */
    fun unplug(device: UsbDevice) = devices.update { list -> list.filter { it !== device } }

    /** Opens an enumeration of a [SimulatedReceiver]; any other device cannot be opened. */
    override fun open(device: UsbDevice): UsbOpenedDevice =
        (device as? SimulatedReceiver.Enumeration)?.open()
            ?: throw IllegalArgumentException("Not a stand-in receiver: $device")
}
