package com.evvelin.xcertplay

import android.util.Log
import com.evvelin.xcertplay.airplay.VideoCodec

/**
 * The session's log: every line goes to logcat, and the last [capacity] lines are kept for the
 * screen. Debug lines are kept only while [debugLogs] is on; video frame lines only while
 * [videoFrameLogs] is on.
 */
class SessionLog(private val capacity: Int = 400) {
    @Volatile var debugLogs = false
    @Volatile var videoFrameLogs = false
    @Volatile var onChange: (() -> Unit)? = null
    private var lines = emptyList<ScreenLogLine>()
    private var nextId = 0L

    fun info(message: String) {
        Log.i(TAG, message)
        add(message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
        if (debugLogs) add(message)
    }

    @Synchronized
    fun snapshot() = ScreenLogSnapshot(lines)

    @Synchronized
    fun clear() {
        lines = emptyList()
        onChange?.invoke()
    }

    /** One line per received video packet: stream, codec, timestamp, parameter sets and size. */
    fun appendVideoPacket(
        type: Int,
        codec: VideoCodec,
        ntpLowUs: Long,
        config: ByteArray,
        cv: ByteArray,
        chromaBits: Int,
        payload: ByteArray?,
        length: Int,
    ) {
        if (!videoFrameLogs) return
        val head = payload?.copyOf(minOf(length, 8))?.toHexString() ?: "-"
        add("trace video $type $codec t=${ntpLowUs}us config=${config.size}B cv=${cv.size}B chroma=$chromaBits bytes=$length head=$head")
    }

    @Synchronized
    private fun add(text: String) {
        lines = (lines + ScreenLogLine(nextId++, System.currentTimeMillis(), text)).takeLast(capacity)
        onChange?.invoke()
    }

    private companion object {
        const val TAG = "xcertplay"
    }
}
