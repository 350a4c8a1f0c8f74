package com.veltanix.sdk.product.essential.parsers

/**
 * User storage
 */
data class UserStorage(
    val accountId: String?,
    val signalType: Int?,
    val phaseName: String?
)
