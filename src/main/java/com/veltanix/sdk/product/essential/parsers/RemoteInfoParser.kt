/*
 * Decodes a remote's info descriptor from a fixed byte layout: a NUL-terminated serial, the NRF
 * and SAM versions with their app kinds, battery data, then nodeRssi and perf. One offset
 * walks the array in order, so the reads must follow the layout exactly.
 */
package com.veltanix.sdk.product.essential.parsers

internal fun ByteArray.parseRemoteInfoDescriptor(): RemoteInfoDescriptor {
    var offset = 0

    // Serial: bytes up to the first NUL (within the first 10 bytes), decoded to a String, null if empty.
    val rawSerial = this.copyOfRange(offset, (offset + 10).coerceAtMost(this.size))
    val serial = rawSerial
        .takeWhile { it != 0.toByte() }
        .toByteArray()
        .decodeToString()
        .ifEmpty { null }
    // The offset skips the full 12-byte field wherever the NUL fell, so the NRF version is
    // always read from index 12.
    offset += 12  // serial field is 12 bytes long
    val nrfSoftVersion = PhaseVersion.fromByte(this[offset++].toInt() and 0xFF)
    val nrfAppKind = this[offset++].toInt() and 0xFF
    val samSoftVersion = PhaseVersion.fromByte(this[offset++].toInt() and 0xFF)
    val samAppKind = this[offset++].toInt() and 0xFF
    val batteryLevel = this[offset++].toInt() and 0xFF
    val batteryRaw   = this[offset++].toInt() and 0xFF
    val batteryFlags = this[offset++].toInt() and 0xFF
    val batteryState = BatteryState.fromFirmware(batteryRaw, batteryFlags)
    val battery = RemoteBatteryDescriptor(batteryFlags, batteryState, batteryLevel)
    offset += 5  // skipped bytes
    val nodeRssi = this[offset++].toInt() and 0xFF
    // perf is read from index 25, so the array needs at least 26 bytes or this indexing
    // throws.
    val perf = this[offset].toInt() and 0xFF

    return RemoteInfoDescriptor(
        mwmSerial            = serial,
        nrfSoftVersion       = nrfSoftVersion,
        nrfAppKind           = nrfAppKind,
        samSoftVersion       = samSoftVersion,
        samAppKind           = samAppKind,
        battery              = battery,
        nodeRssi             = nodeRssi,
        perf                 = perf,
    )
}
