/*
 * Maps noisemap codes 0, 10 and 11 to entries that have display labels; fromValue turns any other
 * code into NONE.
 */
package com.veltanix.sdk.product.essential.parsers

enum class NoisemapKind(val value: Int) {
    NONE(0),
    SERATO_INTERNAL_LIMITED(10),
    SERATO_FULL_LOOP(11);

    fun displayName(): String = when (this) {
        NONE -> "None"
        SERATO_INTERNAL_LIMITED -> "Serato Internal Limited"
        SERATO_FULL_LOOP -> "Serato Full Loop"
    }

    companion object {
        fun fromValue(v: Int): NoisemapKind =
            entries.find { it.value == v } ?: NONE
    }
}
