package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.VideoCodec
import com.evvelin.xcertplay.media.AndroidMediaSink
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** One screen stream (110 main, 111 cluster) as the web display sees it: its config, state and viewers. */
class WebDisplayChannel(private val type: Int) {
    private val viewers = CopyOnWriteArrayList<WebDisplayViewer>()
    @Volatile private var config: Pair<VideoCodec, ByteArray>? = null
    @Volatile private var keyFramePending = false
    /** Where key frames are asked for; set once the session's sink exists. */
    @Volatile var sink: AndroidMediaSink? = null

    /** The stream is running. */
    @Volatile var active = false
        private set

    val watched: Boolean get() = viewers.isNotEmpty()

    /** A new viewer gets the state and the current config, then waits for the key frame asked for here. */
    fun attach(viewer: WebDisplayViewer) {
        viewers += viewer
        viewer.state(state())
        config?.let { (codec, record) -> viewer.config(codec, record) }
        requestKeyFrame()
    }

    fun detach(viewer: WebDisplayViewer) {
        viewers -= viewer
        // Frames stop coming with the last viewer, so a pending request would never be cleared.
        if (viewers.isEmpty()) keyFramePending = false
    }

    /**
     * Asks the phone for a key frame through the sink's recovery handler, once until it comes;
     * [restart] (a browser reset its decoder) asks again even while one is pending.
     */
    fun requestKeyFrame(restart: Boolean = false) {
        if (!active || (keyFramePending && !restart)) return
        keyFramePending = sink?.requestKeyFrame(type) == true
    }

    fun onConfig(codec: VideoCodec, record: ByteArray) {
        config = codec to record
        viewers.forEach { it.config(codec, record) }
    }

    fun onFrame(payload: ByteArray, timestampUs: Long) {
        val codec = config?.first ?: return
        val key = isKeyFrame(codec, payload)
        if (key) keyFramePending = false
        viewers.forEach { it.frame(codec, key, timestampUs, payload) }
    }

    fun onActive(active: Boolean) {
        this.active = active
        keyFramePending = false
        if (!active) config = null
        viewers.forEach { it.state(state()) }
    }

    private fun state() = """{"type":"${if (active) "active" else "inactive"}"}"""

    /** True when a NAL unit of the length-prefixed [payload] is an H.264 IDR slice or an HEVC IRAP picture. */
    private fun isKeyFrame(codec: VideoCodec, payload: ByteArray): Boolean {
        var offset = 0
        while (offset + 4 < payload.size) {
            val header = payload[offset + 4].toInt()
            val key = when (codec) {
                VideoCodec.H264 -> (header and 0x1F) == 5
                VideoCodec.H265 -> ((header shr 1) and 0x3F) in 16..23
            }
            if (key) return true
            offset += 4 + ByteBuffer.wrap(payload, offset, 4).int
        }
        return false
    }
}
