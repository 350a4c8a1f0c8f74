/*
 * Calibration command codes, written as the command byte of encodeCalibrationCommand.
 */
package com.veltanix.sdk.product.essential.parsers

enum class CalibrationCmd(val value: Int) {
    START(1),
}
