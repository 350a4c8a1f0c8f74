package com.veltanix.sdk.product.essential.parsers

/**
 * Radio link data of the remote.
 *
 * @property rssi RSSI of the radio link.
 * @property performance performance value of the radio link.
 * @property found whether the remote was found.
 */
data class RemoteRadioData(
    val rssi: Int,
    val performance: Int,
    val found: Boolean,
)
