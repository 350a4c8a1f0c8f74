/*
 * Holds the calibration status fields decoded from one packed status byte.
 */
package com.veltanix.sdk.product.essential.parsers

data class RemoteCalibrationOffset(
    val scaleState: Int,
    val offsetRunning: Boolean,
    val offsetActiveRunning: Boolean,
    val sensorResetDone: Boolean
)
