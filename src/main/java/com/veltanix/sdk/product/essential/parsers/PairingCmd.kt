/*
 * Command codes for pairing and radio settings, held in value.
 */
package com.veltanix.sdk.product.essential.parsers

enum class PairingCmd(val value: Int) {
    NONE(0),
    PERFORM_PAIRING(1),
    RESET_PAIRING(2),
    RADIO_SET_SETTINGS(10),
    RADIO_RESET_SETTINGS(11);
}
