/*
 * Names the DFU operations, each paired with a fixed integer value.
 */
package com.veltanix.sdk.product.essential.dfu

/** DFU operation type values. */
internal enum class DfuOperationType(val value: Int) {
    IDLE(0),
    SEND_DFU_CHARACTERISTICS(1),
    START_DFU(2),
    ASK_ERASE_IMAGE_APPLICATION(3),
    ASK_WRITE_PAGE(4),
    ASK_VERIFY_SOFTWARE(5),
    ASK_LAUNCH_APPLICATION(6),
    STOP_DFU(7),
}
