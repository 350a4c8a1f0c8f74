/*
 * Holds a boolean flag plus raw settings bytes, with equality and hashing based on array content
 * so equal payloads compare equal in sets and maps.
 */
package com.veltanix.sdk.product.essential.parsers

data class RadioSettings(
    val useMaxPower: Boolean,
    val opaque: ByteArray,
) {
    // Compares the opaque bytes by content, not by array identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RadioSettings) return false
        return useMaxPower == other.useMaxPower && opaque.contentEquals(other.opaque)
    }

    override fun hashCode(): Int = 31 * useMaxPower.hashCode() + opaque.contentHashCode()
}
