/*
 * Splits a buffer into numbered chunks of a fixed size, anew on every iteration.
 */
package com.veltanix.sdk.product.common

import java.nio.ByteBuffer

/**
 * Chunk number [id] (from 1) whose [data] views its bytes.
 */
data class Chunk(val id: Int, val data: ByteBuffer)

/**
 * Iterates [buffer]'s remaining bytes as chunks of [chunkSize] (the last one may be shorter);
 * each iteration starts over with fresh views.
 */
class ChunkedBufferIterator(
    private val buffer: ByteBuffer,
    private val chunkSize: Int,
) : Iterable<Chunk> {
    override fun iterator(): Iterator<Chunk> {
        val start = buffer.position()
        val end = buffer.limit()
        return (0 until (end - start + chunkSize - 1) / chunkSize).asSequence().map { index ->
            val from = start + index * chunkSize
            val view = buffer.duplicate()
            view.limit(minOf(from + chunkSize, end)).position(from)
            Chunk(index + 1, view.slice())
        }.iterator()
    }
}
