/*
 * A USB product: mounts a device through the engine, hands the opened device to its modules, and
 * locks onto the serial it mounted so it can be recognised when it comes back.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * USB facts of the mounted device; [version] is its bcdDevice (0 when none is mounted).
 */
data class UsbProductInfos(val version: UShort)

/**
 * One product mounted on at most one device at a time.
 */
open class UsbProductImpl(private val usbDeviceEngine: UsbDeviceEngine) {
    private val modules = mutableListOf<UsbProductModuleInterface>()
    private val openedDevice = MutableStateFlow<UsbOpenedDevice?>(null)
    private val mounted = MutableStateFlow<UsbDevice?>(null)

    /** Serial of the last device mounted. */
    @Volatile
    var lockedSerialNumber: String? = null
        private set

    /** Adds [module], which shares this product's opened-device flow. */
    fun register(module: UsbProductModuleInterface) {
        module.openedDeviceFlow = openedDevice
        modules += module
    }

    /** Opens [usbDevice], locks its serial and mounts every module on it. */
    open fun mount(usbDevice: UsbDevice) {
        openedDevice.value = usbDeviceEngine.open(usbDevice)
        lockedSerialNumber = usbDevice.serialNumber()
        modules.forEach { it.onMount(usbDevice) }
    }

    /** Runs the whole [mount], an override's own steps included, and only then shows [usbDevice] as mounted. */
    internal fun mountAndPublish(usbDevice: UsbDevice) {
        mount(usbDevice)
        mounted.value = usbDevice
    }

    /** Unmounts every module and closes the device, which no transfer can reach from then on. */
    open fun unmount(usbDevice: UsbDevice) {
        val opened = openedDevice.value
        openedDevice.value = null
        mounted.value = null
        modules.forEach { it.onUnmount() }
        opened?.close()
    }

    /** True when [usbDevice] carries the locked serial. */
    open fun shouldMount(usbDevice: UsbDevice): Boolean = usbDevice.serialNumber() == lockedSerialNumber

    /** The opened device, null while none is. */
    fun openDevice(): StateFlow<UsbOpenedDevice?> = openedDevice

    /** The mounted device, null while none is. */
    fun mountedDevice(): StateFlow<UsbDevice?> = mounted

    /** USB facts of the mounted device. */
    fun infos(): UsbProductInfos = UsbProductInfos(mounted.value?.descriptor()?.bcdDevice() ?: 0u)

    /** Unmounts the mounted device and mounts it again. */
    fun reopenConnection() {
        val device = mounted.value ?: return
        unmount(device)
        mountAndPublish(device)
    }

    companion object {
        /**
         * Succeeds once a device other than the one mounted when it began is mounted; fails after
         * [timeout].
         */
        fun waitForRemountOperation(timeout: Duration): Operation<UsbProductImpl, Unit> =
            Operation("waitForRemount") { product, _ ->
                val before = product.mounted.value
                withTimeoutOrNull(timeout) { product.mounted.first { it != null && it !== before } }
                    ?.let { Result.success(Unit) }
                    ?: Result.failure(IllegalStateException("No device remounted within $timeout"))
            }
    }
}
