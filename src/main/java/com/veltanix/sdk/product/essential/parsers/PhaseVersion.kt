/*
 * A version decoded from one status byte and shown as major.minor, with an optional beta suffix.
 */
package com.veltanix.sdk.product.essential.parsers

data class PhaseVersion(
    val major: Int,
    val minor: Int,
    val isBeta: Boolean,
) {
    fun semver(): String = "$major.$minor"
    fun description(): String = "${semver()}${if (isBeta) " beta" else ""}"

    companion object {
        /**
         * The low six bits give major and bit 7 marks beta; bit 6 is not read and minor is always
         * 0, so 0x85 becomes 5.0 beta.
         */
        fun fromByte(version: Int): PhaseVersion = PhaseVersion(
            major = version and 0x3F,
            minor = 0,
            isBeta = (version and 0x80) != 0,
        )
    }
}
