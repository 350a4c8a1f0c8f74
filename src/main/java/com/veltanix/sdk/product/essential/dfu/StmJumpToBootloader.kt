package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.protocol.DESTINATION_RECEIVER_STM
import com.veltanix.sdk.product.operations.OperationsContext

// Runs the jump-to-bootloader operation in a fresh context; the given context is not used.
internal suspend fun EssentialReceiver.stmJumpToBootloader(context: OperationsContext): Result<Unit> =
    jumpToBootloaderOperation(DESTINATION_RECEIVER_STM).execute(this, OperationsContext())
