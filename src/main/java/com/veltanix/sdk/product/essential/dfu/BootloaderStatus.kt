package com.veltanix.sdk.product.essential.dfu

/**
 * Status snapshot reported by the bootloader.
 */
data class BootloaderStatus(
    val error: BootloaderError,
    val state: BootloaderState,
    val nbPageWritten: Int,
    val crcIsValid: Boolean,
    val signatureIsValid: Boolean,
    val nextMsDelay: Int,
    val crcStepByStep: Long,
)
