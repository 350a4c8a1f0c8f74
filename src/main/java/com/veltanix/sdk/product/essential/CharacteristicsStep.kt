/*
 * Sends the chunk count and firmware CRC to the destination as the characteristics command,
 * failing the Result if the reply does not pass validation.
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.essential.dfu.EssentialDfuExecutor
import com.veltanix.sdk.product.essential.dfu.requireValid
import com.veltanix.sdk.product.operations.OperationsContext

internal class CharacteristicsStep(
    private val executor: EssentialDfuExecutor,
    private val destination: Int,
    private val totalChunks: Int,
    private val firmwareCrc: Long,
) {
    suspend operator fun invoke(
        receiver: EssentialReceiver,
        context: OperationsContext,
    ): Result<Unit> {
        // Unlike the stop and erase steps, validation runs without the extra true flag.
        return executor.sendCharacteristics(destination, totalChunks, firmwareCrc)
            .mapCatching { status ->
                status.requireValid("dfu-characteristics")
            }
            .map { }
    }
}
