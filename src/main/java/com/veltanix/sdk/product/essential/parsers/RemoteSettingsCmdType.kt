/*
 * Command codes, written as one byte of the remote settings command, that select which setting the
 * command programs.
 */
package com.veltanix.sdk.product.essential.parsers

enum class RemoteSettingsCmdType(val value: Int) {
    NONE(0),
    LED(1),
    POWER_SAVING_TIME(2),
    POWER_SHUTDOWN_TIME(3),
    // Enable calibration via double tap
    ENABLE_CALIBRATION_ON_DOUBLE_TAP(4),
    // Disable calibration via double tap
    DISABLE_CALIBRATION_ON_DOUBLE_TAP(5),
}
