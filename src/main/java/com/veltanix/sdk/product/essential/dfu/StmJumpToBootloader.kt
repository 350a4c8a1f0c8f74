package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.OperationsContext

// Runs the jump-to-bootloader operation in a fresh context; the given context is not used.
internal suspend fun EssentialReceiver.stmJumpToBootloader(context: OperationsContext): Result<Unit> =
    jumpToBootloaderOperation(2).execute(this, OperationsContext())
