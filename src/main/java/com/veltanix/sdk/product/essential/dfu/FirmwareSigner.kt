/*
 * Signs an unsigned firmware image for one device: fills the header's salt placeholder with random
 * bytes and its token placeholder with a digest of the device serial, destination and salt.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.validMwmSerialOrNull
import java.security.MessageDigest
import java.security.SecureRandom

internal object FirmwareSigner {
    private const val BLOCK_SIZE = 16

    /**
     * A copy of [firmwareData] signed for [deviceSerial] at [destination]; an image with no
     * unsigned header passes unchanged, and an invalid serial fails with [DfuException].
     */
    fun signFirmware(firmwareData: ByteArray, destination: Int, deviceSerial: String): Result<ByteArray> {
        val serial = deviceSerial.validMwmSerialOrNull()
            ?: return Result.failure(DfuException("Cannot sign firmware: invalid device serial '$deviceSerial'"))
        val image = FirmwareImage.parse(firmwareData).getOrNull() ?: return Result.success(firmwareData)
        val tokenAt = image.chip.headerOffset
        val salt = ByteArray(BLOCK_SIZE).also { SecureRandom().nextBytes(it) }
        val digest = MessageDigest.getInstance("SHA-256").run {
            update(serial.toByteArray(Charsets.US_ASCII))
            update(destination.toByte())
            digest(salt)
        }
        val signed = firmwareData.copyOf()
        salt.copyInto(signed, tokenAt + BLOCK_SIZE)
        digest.copyInto(signed, tokenAt, 0, BLOCK_SIZE)
        return Result.success(signed)
    }
}
