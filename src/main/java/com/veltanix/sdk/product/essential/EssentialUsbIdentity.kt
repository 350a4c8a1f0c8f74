package com.veltanix.sdk.product.essential

/** USB identity of an Essential device: vendor/product IDs, version and port path. */
internal data class EssentialUsbIdentity(
    val vendorId: Short,
    val productId: Short,
    val version: UShort,
    val portNumbers: List<UShort>,
)
