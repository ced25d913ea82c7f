/*
 * Pairs a pooled buffer lease with its count of valid bytes; closing it recycles the buffer.
 */
package com.evvelin.xcertplay.airplay

import java.io.Closeable

class VideoAccessUnit(
    private val lease: VideoBufferPool.Lease,
    val size: Int,
) : Closeable {
    init {
        require(size in 0..lease.bytes.size)
    }

    val bytes: ByteArray
        get() = lease.bytes

    override fun close() {
        lease.close()
    }
}
