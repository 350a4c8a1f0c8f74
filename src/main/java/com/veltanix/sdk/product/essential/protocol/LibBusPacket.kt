/*
 * Checks a reply header against the request header in a fixed order: error flag, swapped origin
 * and destination, allowed reply type, then size if one is given. The first failure returns its
 * message, and null means every check passed.
 */
package com.veltanix.sdk.product.essential.protocol

/**
 * Validate a response header against the header that was sent.
 * Returns null if valid, or an error description if invalid.
 */
fun verifyResponseHeader(
    sent: LibBusHeader,
    received: LibBusHeader,
    expectedResponseSize: Int? = null,
): String? {
    if (received.error) return "Response has error flag set"
    if (received.origin != sent.destination || received.destination != sent.origin) {
        return "Origin/destination not swapped: sent(${sent.origin}->${sent.destination}) received(${received.origin}->${received.destination})"
    }
    // A write (type 1) accepts replies of type 2 or 5, and a read (type 3) accepts 4 or 6. Any
    // other sent type returns null here, skipping the type and size checks.
    val expectedTypes = when (sent.type) {
        PHASE_CONFIG_WRITE_ID -> listOf(PHASE_CONFIG_WRITE_RESPONSE_ID, PHASE_CONFIG_WRITE_RESPONSE_SAVE_ID)
        PHASE_CONFIG_READ_ID -> listOf(PHASE_CONFIG_READ_RESPONSE_ID, PHASE_CONFIG_READ_RESPONSE_SAVE_ID)
        else -> return null
    }
    if (received.type !in expectedTypes) {
        return "Wrong response type: expected one of $expectedTypes, got ${received.type}"
    }
    if (expectedResponseSize != null) {
        // For example, an expected response of 12 bytes gives (12 - 4) / 4 = 2 words.
        val expectedSize32 = (expectedResponseSize - LibBusHeader.HEADER_SIZE) / 4
        if (received.size32 != expectedSize32) {
            return "Wrong response size32: expected $expectedSize32, got ${received.size32}"
        }
    }
    return null
}
