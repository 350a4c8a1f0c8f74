/*
 * Supplies an STM update step that does nothing, ignores its context and always succeeds.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.OperationsContext

internal suspend fun EssentialReceiver.stmNoOpStep(context: OperationsContext): Result<Unit> =
    Result.success(Unit)
