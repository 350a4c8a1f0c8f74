/*
 * One decoded calibration record; pairingId and time are unsigned 32-bit values widened to Long.
 */
package com.veltanix.sdk.product.essential.parsers

data class CalibrationInfo(
    val pairingId: Long,
    val averageSpeedRadS: Float,
    val relativePitchComp: Float,
    val time: Long,
)
