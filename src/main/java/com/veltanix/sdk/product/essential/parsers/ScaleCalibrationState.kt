/*
 * Maps integer calibration status codes to named states; codes 3 through 8 each mark a distinct
 * failure.
 */
package com.veltanix.sdk.product.essential.parsers

enum class ScaleCalibrationState(val value: Int) {
    IDLE(0),
    RUNNING(1),
    END(2),
    FAIL(3),
    FAIL_NO_MOVE(4),
    FAIL_TOO_SLOW(5),
    FAIL_TOO_FAST(6),
    FAIL_NOT_CONST(7),
    FAIL_NO_REMOTE(8),
    ;

    companion object {
        /**
         * Codes with no matching entry, such as 9 or -1, yield IDLE.
         */
        fun fromValue(value: Int): ScaleCalibrationState =
            entries.firstOrNull { it.value == value } ?: IDLE
    }
}
