/*
 * An RGB colour with one 0..255 component each.
 */
package com.veltanix.sdk.product.essential.parsers

data class Color(val r: Int, val g: Int, val b: Int)
