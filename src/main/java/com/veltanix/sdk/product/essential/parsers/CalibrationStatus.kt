/*
 * Maps calibration status codes 0 to 4 to entries; fromValue treats any unknown code as IDLE.
 */
package com.veltanix.sdk.product.essential.parsers

enum class CalibrationStatus(val value: Int) {
    IDLE(0),
    ONGOING(1),
    DONE(2),
    FAIL(3),
    RESTARTED(4);

    companion object {
        fun fromValue(v: Int): CalibrationStatus =
            entries.find { it.value == v } ?: IDLE
    }
}
