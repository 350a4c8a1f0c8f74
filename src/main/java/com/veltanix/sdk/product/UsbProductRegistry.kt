/*
 * Watches the engine's devices and keeps one product per device: a new device is offered to the
 * known products first, a product is made for it otherwise; a device that leaves is unmounted and
 * its product dropped later unless it mounts again.
 */
package com.veltanix.sdk.product

import com.veltanix.logger.Logger
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Products of type [P] for the devices of [usbDeviceEngine].
 */
abstract class UsbProductRegistry<P : UsbProductImpl>(
    protected val usbDeviceEngine: UsbDeviceEngine,
    private val removeScheduleDuration: Duration,
) {
    // One thread at a time handles devices and removals, so the maps need no lock.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private val productsFlow = MutableStateFlow<List<P>>(emptyList())
    private val mountedOn = mutableMapOf<UsbDevice, P>()
    private val removals = mutableMapOf<P, Job>()

    /** The products kept now. */
    val products: StateFlow<List<P>> = productsFlow

    /** A product for [usbDevice], or null when it is not one of this registry's devices. */
    abstract fun createNewProduct(usbDevice: UsbDevice): P?

    init {
        scope.launch { usbDeviceEngine.devices.collect(::onDevices) }
    }

    private fun onDevices(devices: List<UsbDevice>) {
        mountedOn.keys.filter { it !in devices }.forEach { gone ->
            val product = mountedOn.remove(gone) ?: return@forEach
            if (product.mountedDevice().value === gone) product.unmount(gone)
            removals[product] = scope.launch {
                delay(removeScheduleDuration)
                if (product.mountedDevice().value == null) productsFlow.value -= product
            }
        }
        devices.filter { it !in mountedOn }.forEach { device ->
            val product = productsFlow.value.firstOrNull { it.shouldMount(device) }
                ?: createNewProduct(device)?.also { productsFlow.value += it }
                ?: return@forEach
            product.mountedDevice().value?.let { previous ->
                product.unmount(previous)
                mountedOn.remove(previous)
            }
            try {
                product.mountAndPublish(device)
                removals.remove(product)?.cancel()
                mountedOn[device] = product
            } catch (e: Exception) {
                Logger.warn("Could not mount USB device: ${e.message}")
            }
        }
    }
}
