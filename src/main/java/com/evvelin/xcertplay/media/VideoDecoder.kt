package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import com.evvelin.xcertplay.airplay.VideoAccessUnit
import com.evvelin.xcertplay.airplay.VideoCodec
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Decodes one screen stream to a Surface on a thread of its own, fed through [VideoJob]s. Without a surface
 * the config is kept and frames are dropped until one arrives. A codec started mid-stream or after an error
 * drops frames until a key frame and asks the phone for one through [requestKeyFrame].
 */
class VideoDecoder(
    surface: Surface?,
    private val width: Int,
    private val height: Int,
    private val preferSoftwareHevcDecoder: Boolean,
    mediaMetricsMonitor: MediaMetricsMonitor?,
    private val requestKeyFrame: () -> Boolean,
    midStreamAttachment: Boolean,
) {
    private val jobs = LinkedBlockingQueue<VideoJob>()
    @Volatile private var surface = surface
    @Volatile private var mediaMetricsMonitor = mediaMetricsMonitor
    @Volatile private var closed = false

    // Used on the decoder thread only.
    private var config: VideoJob.Config? = null
    private var codec: MediaCodec? = null
    private var codecSurface: Surface? = null
    private var midStream = midStreamAttachment
    private var awaitingKeyFrame = false
    private var keyFrameRequested = false
    private var lastInputNanos = 0L
    private val info = MediaCodec.BufferInfo()
    private val pump = VideoDecodePump(object : VideoDecodePump.Port {
        override fun drain() = drainOutput()
        override fun queue(bytes: ByteArray, size: Int, presentationTimeUs: Long) =
            queueInput(bytes, size, presentationTimeUs)
    })
    // Started last, once every field above is set.
    private val thread = Thread({ decodeLoop() }, "video-decoder").apply {
        isDaemon = true
        start()
    }

    /** Moves output to [surface]; null stops the codec until a surface comes back. */
    fun setSurface(surface: Surface?) {
        this.surface = surface
        jobs.put(VideoJob.Wake)
    }

    /** [codecData] is the stream's avcC (H.264) or hvcC (HEVC) record. */
    fun configure(codec: VideoCodec, codecData: ByteArray) {
        jobs.put(VideoJob.Config(codec, codecData))
    }

    /** Takes ownership of [accessUnit] (Annex-B): it is closed once queued to the codec or dropped. */
    fun submit(accessUnit: VideoAccessUnit, queuedTimestampUs: Long) {
        if (closed) accessUnit.close() else jobs.put(VideoJob.Frame(accessUnit, queuedTimestampUs))
    }

    fun setMediaMetricsMonitor(monitor: MediaMetricsMonitor?) {
        mediaMetricsMonitor = monitor
    }

    fun close() {
        closed = true
        jobs.put(VideoJob.Wake)
        if (Thread.currentThread() !== thread) thread.join()
    }

    private fun decodeLoop() {
        try {
            while (!closed) {
                // While input waits or output may still come, wake up every few ms to move the codec on.
                val busy = codec != null && (pump.hasPending || System.nanoTime() - lastInputNanos < DRAIN_WINDOW_NANOS)
                val job = if (busy) jobs.poll(POLL_MS, TimeUnit.MILLISECONDS) else jobs.take()
                if (surface !== codecSurface) switchSurface()
                when (job) {
                    is VideoJob.Config -> configure(job)
                    is VideoJob.Frame -> frame(job)
                    VideoJob.Wake, null -> Unit
                }
                tick()
            }
        } catch (_: InterruptedException) {
        } finally {
            release()
            generateSequence { jobs.poll() }.forEach { (it as? VideoJob.Frame)?.accessUnit?.close() }
        }
    }

    private fun configure(job: VideoJob.Config) {
        val current = config
        // The same config again leaves a running codec alone.
        if (codec != null && current != null && current.codec == job.codec && current.codecData.contentEquals(job.codecData)) return
        config = job
        release()
        start(midStream)
        // Later configs start streams of their own, which begin with a key frame.
        midStream = false
    }

    private fun frame(job: VideoJob.Frame) {
        // The pump holds one input, so the codec must take the one before first.
        while (pump.hasPending && !closed) tick()
        val unit = job.accessUnit
        val config = config
        if (closed || codec == null || config == null) return unit.close()
        if (awaitingKeyFrame) {
            if (!MediaCodecSupport.isKeyFrame(config.codec, unit.bytes, unit.size)) {
                unit.close()
                // Asked again on later frames while no recovery handler has taken the request.
                if (!keyFrameRequested) keyFrameRequested = requestKeyFrame()
                return
            }
            awaitingKeyFrame = false
        }
        pump.submit(unit.bytes, unit.size, job.receivedUs) { unit.close() }
        lastInputNanos = System.nanoTime()
    }

    private fun switchSurface() {
        val target = surface
        val current = codec
        codecSurface = target
        // A running codec moves to the new surface in place when it can; otherwise it restarts.
        if (current != null && target != null && runCatching { current.setOutputSurface(target) }.isSuccess) return
        release()
        start(midStream = true)
    }

    private fun tick() {
        if (codec == null) return
        try {
            pump.tick()
        } catch (e: Exception) {
            Log.w(TAG, "video decoder error, restarting", e)
            release()
            start(midStream = true)
        }
    }

    /** Starts a codec for the config on the surface, if both are there; it waits for a key frame. */
    private fun start(midStream: Boolean) {
        val config = config ?: return
        val target = codecSurface ?: return
        codec = try {
            val format = MediaFormat.createVideoFormat(config.codec.mime, width, height).apply {
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
                MediaCodecSupport.codecSpecificData(config.codec, config.codecData).forEachIndexed { index, csd ->
                    setByteBuffer("csd-$index", ByteBuffer.wrap(csd))
                }
            }
            createCodec(config.codec.mime).also { created ->
                try {
                    created.configure(format, target, null, 0)
                    created.start()
                } catch (e: Exception) {
                    created.release()
                    throw e
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "video decoder for ${config.codec} did not start", e)
            return
        }
        awaitingKeyFrame = true
        keyFrameRequested = midStream && requestKeyFrame()
    }

    private fun createCodec(mime: String): MediaCodec {
        val software = if (preferSoftwareHevcDecoder && mime == MediaFormat.MIMETYPE_VIDEO_HEVC) {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals(mime, true) } &&
                    SOFTWARE_PREFIXES.any { info.name.startsWith(it) }
            }?.name
        } else {
            null
        }
        return if (software != null) MediaCodec.createByCodecName(software) else MediaCodec.createDecoderByType(mime)
    }

    private fun release() {
        // Closes the unit still waiting in the pump.
        pump.clear()
        val current = codec ?: return
        codec = null
        try { current.stop() } catch (e: Exception) {}
        current.release()
    }

    private fun queueInput(bytes: ByteArray, size: Int, presentationTimeUs: Long): Boolean {
        val codec = codec ?: return false
        val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (index < 0) return false
        checkNotNull(codec.getInputBuffer(index)).apply {
            clear()
            put(bytes, 0, size)
        }
        codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0)
        return true
    }

    private fun drainOutput() {
        val codec = codec ?: return
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 0)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            // Format and buffer changes need nothing for surface output.
            if (index < 0) continue
            codec.releaseOutputBuffer(index, true)
            mediaMetricsMonitor?.recordVideoFrameRendered(info.presentationTimeUs)
        }
    }

    private companion object {
        const val TAG = "xcertplay-usb"
        const val INPUT_TIMEOUT_US = 10_000L
        const val POLL_MS = 5L
        const val DRAIN_WINDOW_NANOS = 500_000_000L
        val SOFTWARE_PREFIXES = listOf("c2.android.", "OMX.google.")
    }
}
