/*
 * Collects a remote's optional serial, two versions with kind values, its battery descriptor,
 * nodeRssi and perf.
 */
package com.veltanix.sdk.product.essential.parsers

data class RemoteInfoDescriptor(
    val mwmSerial: String?,
    val nrfSoftVersion: PhaseVersion,
    val nrfAppKind: Int,
    val samSoftVersion: PhaseVersion,
    val samAppKind: Int,
    val battery: RemoteBatteryDescriptor,
    val nodeRssi: Int,
    val perf: Int,
)
