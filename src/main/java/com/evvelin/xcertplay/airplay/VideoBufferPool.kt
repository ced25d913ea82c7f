/*
 * Recycles byte arrays for video frames, grouped by capacity rounded up to a power of two. acquire
 * takes an array from the matching bucket or allocates a new one, and the returned Lease hands it
 * back on its first close. Each bucket is a newest-first stack, capped by count and by total
 * retained bytes, all under one lock on the bucket map.
 */
package com.evvelin.xcertplay.airplay

import java.io.Closeable
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

class VideoBufferPool(
    private val maxPerBucket: Int = 12,
    private val maxRetainedBytes: Int = 16 * 1024 * 1024,
) {
    class Lease(
        val bytes: ByteArray,
        val length: Int,
        private val recycle: () -> Unit,
    ) : Closeable {
        /**
         * Makes close idempotent, so a buffer is recycled at most once even when closed from
         * several threads.
         */
        private val closed = AtomicBoolean(false)

        override fun close() {
            if (closed.compareAndSet(false, true)) {
                recycle()
            }
        }
    }

    private val buckets = HashMap<Int, ArrayDeque<ByteArray>>()
    private var retainedBytes = 0

    fun acquire(length: Int): Lease {
        require(length >= 0)
        val bucketBytes = bucketFor(length)
        val bytes = synchronized(buckets) {
            buckets[bucketBytes]?.pollFirst()?.also { retainedBytes -= it.size }
        } ?: ByteArray(bucketBytes)
        return Lease(bytes = bytes, length = length) { release(bytes) }
    }

    private fun release(bytes: ByteArray) {
        synchronized(buckets) {
            val bucket = buckets.getOrPut(bytes.size) { ArrayDeque() }
            // When the bucket is full or the byte cap would be passed, the array is not kept.
            if (bucket.size < maxPerBucket && retainedBytes <= maxRetainedBytes - bytes.size) {
                bucket.addFirst(bytes)
                retainedBytes += bytes.size
            }
        }
    }

    // Rounds up to the next power of two (at least MIN_CAPACITY); falls back to the exact length on overflow.
    private fun bucketFor(length: Int): Int {
        if (length <= MIN_CAPACITY) return MIN_CAPACITY
        // Example: 20000 gives highestOneBit(19999)=16384, doubled to 32768; 32768 itself stays
        // 32768 because of the minus one.
        return Integer.highestOneBit(length - 1).takeIf { it <= Int.MAX_VALUE / 2 }
            ?.shl(1)
            ?: length
    }

    private companion object {
        const val MIN_CAPACITY = 16 * 1024
    }
}
