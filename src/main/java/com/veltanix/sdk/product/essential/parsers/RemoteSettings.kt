package com.veltanix.sdk.product.essential.parsers

/**
 * User-configurable remote settings.
 *
 * @property colors the 4 LED colors of the remote.
 * @property powerSavingTime delay before the remote goes into power saving mode.
 * @property shutdownTime delay before the remote powers off.
 */
data class RemoteSettings(
    val colors: List<Color>,
    val powerSavingTime: Long,
    val shutdownTime: Long,
)
