/*
 * Holds the decoded general device status. Equality and hashing use only the kind, version, app
 * kind and text serial fields.
 */
package com.veltanix.sdk.product.essential.parsers

data class GeneralStatus(
    val deviceKind: Int,
    val softVersion: PhaseVersion,
    val hardVersion: Int,
    val appKind: Int,
    val serialSize: Int,
    val mwmSerial: String?,
    val deviceSerial: ByteArray,
) {
    /**
     * serialSize and deviceSerial are left out, so two statuses that differ only in those fields
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeneralStatus) return false
        return deviceKind == other.deviceKind &&
                softVersion == other.softVersion &&
                hardVersion == other.hardVersion &&
                appKind == other.appKind &&
                mwmSerial == other.mwmSerial
    }

    /**
     * Hashes a subset of the fields that equals compares, so equal objects always get equal hash
     * codes.
     */
    override fun hashCode(): Int {
        return 31 * (31 * deviceKind + softVersion.hashCode()) +
                (mwmSerial?.hashCode() ?: 0)
    }

    override fun toString(): String {
        // deviceSerial prints as colon-separated hex; for example, bytes 0x01 and 0xAB print as
        // 01:AB.
        return "GeneralStatus(deviceKind=$deviceKind, sw=${softVersion.description()}, hw=$hardVersion, " +
               "appKind=$appKind, serial=$mwmSerial, deviceSerial=${deviceSerial.joinToString(":") { "%02X".format(it) }})"
    }
}
