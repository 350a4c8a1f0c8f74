/*
 * Holds four Long radio counters with no further logic.
 */
package com.veltanix.sdk.product.essential.parsers

data class RadioCounters(
    val ack: Long,
    val rx: Long,
    val crc: Long,
    val timeout: Long,
)
