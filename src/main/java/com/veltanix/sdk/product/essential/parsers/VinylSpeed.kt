/*
 * Maps the three turntable speeds to device codes 0..2 and to display labels.
 */
package com.veltanix.sdk.product.essential.parsers

/**
 * Vinyl speed options
 */
enum class VinylSpeed(val value: Int) {
    RPM_33(0),
    RPM_45(1),
    RPM_78(2);

    fun displayName(): String = when (this) {
        RPM_33 -> "33 RPM"
        RPM_45 -> "45 RPM"
        RPM_78 -> "78 RPM"
    }

    companion object {
        fun fromValue(value: Int): VinylSpeed {
            // Unknown codes fall back to RPM_33.
            return values().find { it.value == value } ?: RPM_33
        }
    }
}
