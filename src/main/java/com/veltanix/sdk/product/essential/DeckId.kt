/*
 * Defines exactly two decks, A and B, each with its own distinct integer code.
 */
package com.veltanix.sdk.product.essential

/**
 * Deck identifier; [value] is the deck's numeric code.
 */
enum class DeckId(val value: Int) {
    A(0x01),
    B(0x02),
}
