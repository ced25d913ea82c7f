package com.evvelin.xcertplay.media

import java.util.Locale

/**
 * Counts screen frames received and rendered (with their latency) and audio packets, and passes [log] a
 * one-line summary about once a second while records keep coming, i.e. while the monitor is set on a sink.
 */
class MediaMetricsMonitor(private val log: (String) -> Unit) {
    private var windowStartNanos: Long? = null
    private var received = 0
    private var rendered = 0
    private var latencySumUs = 0L
    private var latencyMaxUs = 0L
    private var audioPackets = 0

    @Synchronized
    fun recordVideoFrameReceived(arrivalNanos: Long) {
        received++
        summarize(arrivalNanos)
    }

    /** [queuedTimestampUs] is the frame's arrival time (System.nanoTime / 1000), so now minus it is the latency. */
    @Synchronized
    fun recordVideoFrameRendered(queuedTimestampUs: Long) {
        val now = System.nanoTime()
        val latencyUs = now / 1_000 - queuedTimestampUs
        rendered++
        latencySumUs += latencyUs
        latencyMaxUs = maxOf(latencyMaxUs, latencyUs)
        summarize(now)
    }

    @Synchronized
    fun recordAudioPacket() {
        audioPackets++
        summarize(System.nanoTime())
    }

    private fun summarize(nowNanos: Long) {
        val start = windowStartNanos ?: nowNanos.also { windowStartNanos = it }
        val elapsedNanos = nowNanos - start
        if (elapsedNanos < WINDOW_NANOS) return
        val seconds = elapsedNanos / 1e9
        log(
            String.format(
                Locale.ROOT,
                "media: video in %.1f fps, rendered %.1f fps, latency avg %d ms max %d ms, audio %.1f packets/s",
                received / seconds,
                rendered / seconds,
                if (rendered == 0) 0L else latencySumUs / rendered / 1_000,
                latencyMaxUs / 1_000,
                audioPackets / seconds,
            )
        )
        windowStartNanos = nowNanos
        received = 0
        rendered = 0
        latencySumUs = 0
        latencyMaxUs = 0
        audioPackets = 0
    }

    private companion object {
        const val WINDOW_NANOS = 1_000_000_000L
    }
}
