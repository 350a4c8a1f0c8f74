/*
 * Battery states of the remotes: the state decoded from the firmware's raw code and flags, and the
 * 16-byte battery answer read as deck A's then deck B's 8-byte half.
 */
package com.veltanix.sdk.product.essential.parsers

enum class BatteryState {
    UNKNOWN,
    DISCHARGING,
    CHARGING,
    CHARGED;

    companion object {
        /** Raw code 1 discharging, 2 charging, 3 charged; flags bit 0 (charger present) makes discharging charging. */
        fun fromFirmware(raw: Int, flags: Int): BatteryState = when (raw) {
            1 -> if (flags and 0x01 != 0) CHARGING else DISCHARGING
            2 -> CHARGING
            3 -> CHARGED
            else -> UNKNOWN
        }
    }
}

/** Battery of deck A's and deck B's remote. */
data class BatteryInfo(
    val deckA: RemoteBatteryDescriptor,
    val deckB: RemoteBatteryDescriptor,
)

/** Each 8-byte half starts with level, raw code and flags, built as parseRemoteInfoDescriptor builds its battery. */
fun ByteArray.parseBatteryInfo(): BatteryInfo {
    fun half(offset: Int): RemoteBatteryDescriptor {
        val level = this[offset].toInt() and 0xFF
        val raw = this[offset + 1].toInt() and 0xFF
        val flags = this[offset + 2].toInt() and 0xFF
        return RemoteBatteryDescriptor(flags, BatteryState.fromFirmware(raw, flags), level)
    }
    return BatteryInfo(half(0), half(8))
}
