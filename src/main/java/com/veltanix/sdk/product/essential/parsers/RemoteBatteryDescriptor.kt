/*
 * Pairs a battery identifier with its state and integer level.
 */
package com.veltanix.sdk.product.essential.parsers

data class RemoteBatteryDescriptor(val identifier: Int, val state: BatteryState, val level: Int)
