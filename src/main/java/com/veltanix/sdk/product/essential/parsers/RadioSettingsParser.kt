/*
 * Converts radio settings between bytes and RadioSettings and builds pairing command arguments;
 * both encoders start with a four-byte command header.
 */
package com.veltanix.sdk.product.essential.parsers

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.parseRadioSettings(): RadioSettings {
    // The first byte is the flag, any nonzero value meaning true; an empty array throws here.
    val useMaxPower = (this[0] != 0.toByte())
    val opaque = this.copyOfRange(1, this.size)
    return RadioSettings(useMaxPower, opaque)
}

fun encodeRadioSettingsCommand(cmd: PairingCmd, settings: RadioSettings): ByteArray {
    // Example: three opaque bytes give an 8-byte array laid out as command, three zeros, flag and
    // those three bytes.
    val args = ByteBuffer.allocate(5 + settings.opaque.size).order(ByteOrder.LITTLE_ENDIAN)
    // Command byte followed by three zero bytes, then the settings payload
    args.put(cmd.value.toByte())
    args.put(0x0.toByte())
    args.put(0x0.toByte())
    args.put(0x0.toByte())
    args.put(if (settings.useMaxPower) 0x1.toByte() else 0x0.toByte())
    args.put(settings.opaque)
    return args.array()
}

fun encodePairingCommand(cmd: PairingCmd): ByteArray {
    val args = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    args.putInt(cmd.value)
    return args.array()
}
