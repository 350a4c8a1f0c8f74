/*
 * Keeps a host-side CRC that is extended chunk by chunk, and remembers the first chunk at which it
 * disagrees with the CRC the device reports. Call reset before each attempt so the CRC restarts
 * from 0 and a new divergence can be recorded.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.protocol.crc32Incremental

/**
 * The host's own step-by-step CRC over what it actually sent to the bootloader, compared chunk by
 * chunk against the one the device returns in each chunk's status. A divergence names the first
 * chunk whose CRC differed.
 *
 * Not thread-safe.
 */
internal class DfuRunningCrc {
    var value: Long = 0
        private set
    var firstDivergentChunk: Int? = null
        private set

    fun reset() {
        value = 0
        firstDivergentChunk = null
    }

    /**
     * Folds [chunkId]'s [data] into the running CRC and compares it against [deviceCrc].
     *
     * @return true only for the chunk where the running CRC first diverges from the device's; later
     *   chunks keep the running CRC current but report nothing, so the log points at one chunk.
     */
    fun add(chunkId: Int, data: ByteArray, deviceCrc: Long): Boolean {
        // Each call continues from the previous value, so chunks must be added in the order they
        // were sent.
        value = crc32Incremental(data, value)
        if (firstDivergentChunk == null && deviceCrc != value) {
            firstDivergentChunk = chunkId
            return true
        }
        return false
    }
}
