package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.VideoCodec
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

/**
 * One browser watching a display. Video goes out as binary messages of [HEADER] bytes (kind, codec
 * ordinal, timestamp in us, big-endian) followed by the avcC/hvcC record ([CONFIG]) or a
 * length-prefixed access unit ([KEY_FRAME], [DELTA_FRAME]); state goes out as JSON text. Messages
 * queue for a sender thread of its own; a viewer whose queue overflows is closed.
 */
class WebDisplayViewer(private val transport: Transport) {
    interface Transport {
        fun send(message: ByteArray)
        fun send(message: String)
        fun close()
    }

    private val queue = ArrayBlockingQueue<Any>(QUEUE_SIZE)
    @Volatile private var closed = false
    @Volatile private var behind = false
    private var config: ByteArray? = null
    /** Delta frames are dropped until a key frame: at the start, after a new config and after a restart. */
    private var waitingForKey = true

    private val sender = thread(name = "carplay-web-viewer", isDaemon = true) {
        try {
            while (true) {
                when (val message = queue.take()) {
                    is ByteArray -> transport.send(message)
                    is String -> transport.send(message)
                }
            }
        } catch (_: InterruptedException) {
            if (behind && !closed) transport.close()
        } catch (_: IOException) {
            transport.close()
        }
    }

    @Synchronized
    fun config(codec: VideoCodec, record: ByteArray) {
        config = message(CONFIG, codec, 0L, record).also { enqueue(it) }
        waitingForKey = true
    }

    @Synchronized
    fun frame(codec: VideoCodec, key: Boolean, timestampUs: Long, payload: ByteArray) {
        if (!key && waitingForKey) return
        waitingForKey = false
        enqueue(message(if (key) KEY_FRAME else DELTA_FRAME, codec, timestampUs, payload))
    }

    /** The browser reset its decoder: it gets the config again, then frames from the next key frame. */
    @Synchronized
    fun restartVideo() {
        config?.let { enqueue(it) }
        waitingForKey = true
    }

    fun state(json: String) = enqueue(json)

    fun close() {
        closed = true
        sender.interrupt()
    }

    private fun enqueue(message: Any) {
        if (closed || behind) return
        if (!queue.offer(message)) {
            // The browser falls behind: drop what is queued and let the sender thread close it.
            behind = true
            queue.clear()
            sender.interrupt()
        }
    }

    private fun message(kind: Int, codec: VideoCodec, timestampUs: Long, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER + payload.size)
            .put(kind.toByte()).put(codec.ordinal.toByte()).putLong(timestampUs).put(payload)
            .array()

    private companion object {
        const val HEADER = 10
        const val CONFIG = 0
        const val KEY_FRAME = 1
        const val DELTA_FRAME = 2
        /** About a second of video at 60 frames per second. */
        const val QUEUE_SIZE = 64
    }
}
