package com.veltanix.sdk.product.essential.dfu

/**
 * Thrown for a DFU operation that fails logically, as opposed to a transport failure, which
 * surfaces as a `Result` failure on the [EssentialDfuExecutor] methods.
 */
internal class DfuException(message: String) : Exception(message)
