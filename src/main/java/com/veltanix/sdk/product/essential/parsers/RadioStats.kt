/*
 * Groups drop and recovery counts with a pair of optional counter sets.
 */
package com.veltanix.sdk.product.essential.parsers

data class RadioStats(
    val dropSize5: Long,
    val dropSize10: Long,
    val dropSize30: Long,
    val dropSize50Others: Long,
    val recovery: Long,
    val counters: Pair<RadioCounters?, RadioCounters?>
)
