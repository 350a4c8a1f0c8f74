/*
 * Calibration status as parseCalibrationData and parseCalibrationDataF6 decode it, and the fail
 * reasons of the first; fromValue turns any unknown code into NONE.
 */
package com.veltanix.sdk.product.essential.parsers

enum class CalibrationFailReason(val value: Int) {
    NONE(0),
    FAIL(3),
    FAIL_NO_MOVE(4),
    FAIL_TOO_SLOW(5),
    FAIL_TOO_FAST(6),
    FAIL_NOT_CONST(7),
    FAIL_NO_REMOTE(8);

    companion object {
        fun fromValue(v: Int): CalibrationFailReason =
            entries.find { it.value == v } ?: NONE
    }
}

/** Calibration status with the fail reasons of deck A and deck B. */
data class CalibrationData(
    val calibrationStatus: CalibrationStatus,
    val progress: Pair<CalibrationFailReason, CalibrationFailReason>,
)

/** Per-deck calibration states: running states first, then errors, deck A then deck B. */
data class CalibrationDataF6(
    val inProgress: Pair<ScaleCalibrationState, ScaleCalibrationState>,
    val errors: Pair<ScaleCalibrationState, ScaleCalibrationState>,
)
