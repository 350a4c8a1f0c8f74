/*
 * Groups the USB LED color and HID settings into one immutable value.
 */
package com.veltanix.sdk.product.essential.parsers

data class UsbInfo(
    val ledColor: Color,
    val hidStatus: HidStatus,
    val hidEnableEvents: Boolean,
    val hidUseOldKey: Boolean
)
