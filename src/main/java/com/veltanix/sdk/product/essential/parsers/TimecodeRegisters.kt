/*
 * Immutable snapshot of the timecode registers filled by parseTimecodeRegisters; flags are true
 * for any nonzero byte and baseVinylSpeed comes from an unsigned byte.
 */
package com.veltanix.sdk.product.essential.parsers

/**
 * As a data class, == compares every field, so two snapshots can be checked for changes.
 */
data class TimecodeRegisters(
    val baseSampleRate: Float,
    val bufferDuration: Float,
    val baseFrequencyA: Float,
    val baseFrequencyB: Float,
    val frequencyCompA: Float,
    val frequencyCompB: Float,
    val basePitchStepA: Float,
    val basePitchStepB: Float,
    val baseVinylSpeedRd: Float,
    val maxCorrectionSmoothness: Float,
    val minCorrectionSmoothness: Float,
    val maxCorrectionSpeedSmooth: Float,
    val correctionAngleDiffSmoothness: Float,
    val deckUseGainSpeedComp: Boolean,
    val deckUsePitchAngleComp: Boolean,
    val deckUseFrequencyComp: Boolean,
    val baseVinylSpeed: VinylSpeed,
    val outputGain: Float,
    val minSpeedThreshold: Float
)
