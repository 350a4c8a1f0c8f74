/*
 * Maps HID authentication state codes to entries; fromValue turns any unknown code into NONE.
 */
package com.veltanix.sdk.product.essential.parsers

enum class HidStatus(val value: Int) {
    NONE(0),
    AUTH_REQUESTED(1),
    AUTH_RESPONSE_IN_FIFO(2),
    AUTH_DONE(3),
    AUTH_FAILED(4);

    companion object {
        fun fromValue(v: Int): HidStatus =
            entries.find { it.value == v } ?: NONE
    }
}
