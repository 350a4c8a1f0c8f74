/*
 * Holds one motion sample: angle, speed, acceleration and a timestamp.
 */
package com.veltanix.sdk.product.essential.parsers

data class RemoteData(
    val angle: Float,
    val speed: Float,
    val acceleration: Float,
    val time: Long,
)
