/*
 * Holds at most one input buffer and feeds it through a Port: submit stores it, tick drains
 * output, tries to queue the buffer, then drains again, and clear discards it. The buffer's
 * release callback runs once, when it is queued or cleared.
 */
package com.evvelin.xcertplay.media

internal class VideoDecodePump(private val port: Port) {

    private data class Input(
        val bytes: ByteArray,
        val size: Int,
        val ptsUs: Long,
        val release: () -> Unit,
    )

    private var pending: Input? = null

    val hasPending: Boolean get() = pending != null

    fun submit(bytes: ByteArray, size: Int, presentationTimeUs: Long, release: () -> Unit = {}) {
        check(pending == null)
        require(size >= 0 && size <= bytes.size)
        pending = Input(bytes, size, presentationTimeUs, release)
    }

    fun tick() {
        port.drain()
        pending?.let { input ->
            if (port.queue(input.bytes, input.size, input.ptsUs)) {
                pending = null
                input.release()
            }
        }
        port.drain()
    }

    fun clear() {
        pending?.release?.invoke()
        pending = null
    }

    interface Port {
        fun drain()
        fun queue(bytes: ByteArray, size: Int, presentationTimeUs: Long): Boolean
    }
}
