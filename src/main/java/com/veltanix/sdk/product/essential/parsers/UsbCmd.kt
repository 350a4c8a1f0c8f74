/*
 * Lists USB command codes by integer value, from NONE at 0 to HID_USE_OLD_KEY at 6.
 */
package com.veltanix.sdk.product.essential.parsers

enum class UsbCmd(val value: Int) {
    NONE(0),
    RESET_REGS(1),
    RESTART_ENUM(2),
    SET_LED_COLOR(3),
    ENABLE_HID_EVENTS(4),
    DISABLE_HID_EVENTS(5),
    HID_USE_OLD_KEY(6),
}
