/*
 * Routes AirPlay media callbacks, keyed by an integer stream type, to per-type video decoders,
 * audio renderers and microphone uplinks kept in concurrent maps and created on first use. Video
 * for a type that the media tap forwards takes a second path: codec config and frames go to the
 * tap first, and a local decoder exists only while a preview Surface is attached, with previewLock
 * serializing surface changes against decoder setup. The codec named by onVideoCodec is paired
 * with the next onVideoConfig for that type. close runs its teardown once and releases the audio
 * focus ownership taken at construction, which AudioFocusSession shares among sinks.
 */
package com.evvelin.xcertplay.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.MediaSink
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import com.evvelin.xcertplay.airplay.VideoAccessUnit
import com.evvelin.xcertplay.airplay.VideoCodec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands the raw media coming out of AirPlay RTP to Android's hardware decoders and audio playback.
 */
class AndroidMediaSink(
    private val context: Context,
    surface: Surface? = null,
    private val videoWidth: Int = 1280,
    private val videoHeight: Int = 720,
    private val preferSoftwareHevcDecoder: Boolean = false,
    private val advancedAudioChannelMapping: Boolean = false,
    private val mainMediaAudioBufferDurationMs: Int = 100,
    private val microphoneGainPercent: Int = 100,
    mediaMetricsMonitor: MediaMetricsMonitor? = null,
    onScreenStreamActiveChanged: ((Int, Boolean) -> Unit)? = null,
    /** Actual video size of each screen: stream type → (width, height). */
    private val videoSizes: Map<Int, Pair<Int, Int>> = emptyMap(),
    /** Stream-forwarding tap that reuses the same raw data; see [MediaTap]. */
    private val mediaTap: MediaTap? = null,
    private val onClosed: () -> Unit = {},
    /** Audio focus shared by several sinks; when null, focus is not managed. */
    private val audioFocus: AudioFocusSession? = null,
) : MediaSink {
    // Set by the first close call, so teardown and onClosed run at most once.
    private val closed = AtomicBoolean(false)
    // Fallback used only when a decoder is built before any Surface is registered for its type.
    private val defaultSurface = surface
    // Volatile because the setter may replace it on a different thread from the one delivering
    // onScreenStreamActive.
    @Volatile private var screenStreamActiveChanged = onScreenStreamActiveChanged
    private val surfaces = ConcurrentHashMap<Int, Surface>()
    private val videoDecoders = ConcurrentHashMap<Int, VideoDecoder>()
    private val audioRenderers = ConcurrentHashMap<Int, AudioRenderer>()
    private val microphoneUplinks = ConcurrentHashMap<Int, MicrophoneUplink>()
    // Decoders look up this map at each key-frame request rather than capturing a handler, so a
    // later replacement takes effect without rebuilding the decoder.
    private val videoRecoveryHandlers = ConcurrentHashMap<Int, () -> Boolean>()
    // Kept until the stream goes inactive; onVideoConfig falls back to H264 when nothing was
    // recorded for the type.
    private val pendingVideoCodec = ConcurrentHashMap<Int, VideoCodec>()
    /** The latest codec config, used to build the decoder late when a preview Surface is set. */
    private val videoConfigs = ConcurrentHashMap<Int, Pair<VideoCodec, ByteArray>>()
    /** Guards the preview Surface and the decoder while streams are forwarded. */
    private val previewLock = Any()
    // Decoders and renderers built later read this value; existing ones are updated through
    // setMediaMetricsMonitor.
    @Volatile private var mediaMetricsMonitor = mediaMetricsMonitor

    init {
        // Only registers ownership; focus itself is asked for separately through requestFromHost.
        audioFocus?.retain(this)
    }

    // The Surface is stored first so any decoder built later picks it up. Without forwarding, an
    // existing decoder is retargeted, or the Surface waits for the decoder's creation.
    fun setSurface(type: Int, surface: Surface) {
        surfaces[type] = surface
        if (!forwarded(type)) {
            videoDecoders[type]?.setSurface(surface)
            return
        }
        synchronized(previewLock) {
            val decoder = videoDecoders[type]
            if (decoder != null) {
                decoder.setSurface(surface)
            } else {
                // No decoder yet while forwarding: build one mid-stream from the cached config.
                val (codec, codecData) = videoConfigs[type] ?: return
                videoDecoder(type, midStream = true).configure(codec, codecData)
            }
        }
    }

    // The two-argument remove succeeds only if this exact Surface is still registered, so a stale
    // clear after a newer setSurface changes nothing. Without forwarding the decoder keeps running
    // with no Surface; when forwarding, it is closed and dropped so later frames are recycled.
    fun clearSurface(type: Int, surface: Surface) {
        if (!forwarded(type)) {
            if (surfaces.remove(type, surface)) {
                videoDecoders[type]?.setSurface(null)
            }
            return
        }
        synchronized(previewLock) {
            if (surfaces.remove(type, surface)) {
                videoDecoders.remove(type)?.apply { setSurface(null); close() }
            }
        }
    }

    // False when no recovery handler is registered for the type.
    fun requestKeyFrame(type: Int): Boolean =
        videoRecoveryHandlers[type]?.invoke() ?: false

    fun setScreenStreamActiveChangedListener(listener: ((Int, Boolean) -> Unit)?) {
        this.screenStreamActiveChanged = listener
    }

    fun setMediaMetricsMonitor(monitor: MediaMetricsMonitor?) {
        mediaMetricsMonitor = monitor
        videoDecoders.values.forEach { it.setMediaMetricsMonitor(monitor) }
        audioRenderers.values.forEach { it.setMediaMetricsMonitor(monitor) }
    }

    override fun onVideoRecoveryHandler(type: Int, requestKeyFrame: (() -> Boolean)?) {
        if (requestKeyFrame == null) videoRecoveryHandlers.remove(type)
        else videoRecoveryHandlers[type] = requestKeyFrame
    }

    override fun onVideoCodec(type: Int, codec: VideoCodec) {
        pendingVideoCodec[type] = codec
    }

    // A copy is cached so a later mid-stream decoder build does not depend on the caller's buffer.
    // Without forwarding, the decoder is created if needed and configured at once.
    override fun onVideoConfig(type: Int, codecData: ByteArray) {
        val codec = pendingVideoCodec[type] ?: VideoCodec.H264
        videoConfigs[type] = codec to codecData.copyOf()
        if (!forwarded(type)) {
            videoDecoder(type).configure(codec, codecData)
            return
        }
        // The config also goes to the forwarding tap; the local decoder is configured only once a
        // preview Surface is set.
        mediaTap?.onVideoConfig(type, codec, codecData.copyOf())
        synchronized(previewLock) {
            if (surfaces[type] != null) {
                videoDecoder(type).configure(codec, codecData)
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun onVideoFrame(type: Int, accessUnit: VideoAccessUnit) {
        val arrivalNanos = System.nanoTime()
        // Microseconds from the monotonic clock, e.g. 5_000_000_000 ns becomes 5_000_000 µs; the
        // same value stamps both the decoder input and the tap.
        val queuedTimestampUs = arrivalNanos / 1_000
        if (type == STREAM_TYPE_MAIN_SCREEN) mediaMetricsMonitor?.recordVideoFrameReceived(arrivalNanos)
        if (!forwarded(type)) {
            videoDecoder(type).submit(accessUnit, queuedTimestampUs)
            return
        }
        // The accessUnit then goes to the decoder or is recycled, so a copy is taken first and
        // repacked for the forwarding tap.
        val tap = mediaTap
        if (tap != null && tap.wantsVideoFrames(type)) {
            // copyOf(size) keeps only the valid bytes of the access unit before repacking into
            // length-prefixed form.
            val payload = MediaCodecSupport.toLengthPrefixed(accessUnit.bytes.copyOf(accessUnit.size))
            // Nothing is forwarded when the repacked result is empty.
            if (payload.isNotEmpty()) tap.onVideoFrame(type, payload, queuedTimestampUs)
        }
        // Decoded when a local preview decoder exists; otherwise the sample is recycled at once.
        videoDecoders[type]?.submit(accessUnit, queuedTimestampUs) ?: run {
            accessUnit.close()
        }
    }

    // On deactivation the decoder and cached codec, config and recovery handler are dropped, so a
    // new activation needs fresh codec and config; registered Surfaces stay.
    override fun onScreenStreamActive(type: Int, active: Boolean) {
        if (!active) {
            videoDecoders.remove(type)?.close()
            pendingVideoCodec.remove(type)
            videoConfigs.remove(type)
            videoRecoveryHandlers.remove(type)
        }
        mediaTap?.onVideoActive(type, active)
        screenStreamActiveChanged?.invoke(type, active)
    }

    private fun forwarded(type: Int): Boolean =
        mediaTap?.forwardsVideo(type) == true

    override fun onAudioStarted(type: Int, format: AudioFormat, firstSample: Int) {
        // audioRenderer replaces the renderer if the format differs from the current one.
        audioRenderer(type, format).start()
    }

    override fun onAudioRtp(type: Int, format: AudioFormat, rtp: ByteArray, sample: Int) {
        audioRenderer(type, format).submit(rtp, sample)
    }

    override fun onAudioStopped(type: Int) {
        audioRenderers.remove(type)?.close()
        mediaTap?.onAudioStopped(type)
    }

    override fun onMicrophoneStarted(type: Int, config: MicrophoneConfig) {
        // A repeated start for a type with a live uplink reuses it, ignoring the new config, and
        // calls start again.
        microphoneUplinks.computeIfAbsent(type) {
            MicrophoneUplink(context, config, microphoneGainPercent)
        }.apply {
            // The two-argument remove drops the uplink only if the map still holds this same
            // instance.
            if (!start()) microphoneUplinks.remove(type, this)
        }
    }

    override fun onMicrophoneStopped(type: Int) {
        microphoneUplinks.remove(type)?.close()
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        videoDecoders.values.forEach { it.close() }
        videoDecoders.clear()
        videoRecoveryHandlers.clear()
        pendingVideoCodec.clear()
        videoConfigs.clear()
        audioRenderers.values.forEach { it.close() }
        audioRenderers.clear()
        microphoneUplinks.values.forEach { it.close() }
        microphoneUplinks.clear()
        // Release happens after the renderers close; if this was the last owner, focus is
        // abandoned.
        audioFocus?.release(this)
        onClosed()
    }

    companion object {
        private const val STREAM_TYPE_MAIN_SCREEN = 110

        /**
         * Built from the application context, not the caller's Context.
         */
        fun createAudioFocus(context: Context): AudioFocusSession =
            AudioFocusSession(context.applicationContext.getSystemService(AudioManager::class.java))
    }

    // midStream only affects a decoder created by this call; an existing decoder is returned
    // unchanged. Size comes from videoSizes for the type, else the constructor defaults.
    private fun videoDecoder(
        type: Int,
        midStream: Boolean = false,
    ): VideoDecoder =
        videoDecoders.computeIfAbsent(type) {
            VideoDecoder(
                surface = surfaces[type] ?: defaultSurface,
                width = videoSizes[type]?.first ?: videoWidth,
                height = videoSizes[type]?.second ?: videoHeight,
                preferSoftwareHevcDecoder = preferSoftwareHevcDecoder,
                mediaMetricsMonitor = mediaMetricsMonitor,
                requestKeyFrame = { videoRecoveryHandlers[type]?.invoke() ?: false },
                midStreamAttachment = midStream,
            )
        }

    // Synchronized so two threads delivering the same type cannot both build a renderer. Equal
    // formats reuse the current renderer; a change closes the old one before the new one is
    // stored.
    @Synchronized
    private fun audioRenderer(type: Int, format: AudioFormat): AudioRenderer {
        val current = audioRenderers[type]
        if (current?.format == format) return current
        current?.close()
        return AudioRenderer(type, format, advancedAudioChannelMapping, mainMediaAudioBufferDurationMs, mediaMetricsMonitor, mediaTap).also {
            audioRenderers[type] = it
        }
    }

    /**
     * Audio focus held jointly by all active players; abandoned when the last holder releases it.
     */
    class AudioFocusSession(private val manager: AudioManager) {
        /**
         * A set, so retaining the same owner twice is undone by a single release.
         */
        private val owners = linkedSetOf<Any>()
        /**
         * True after a request that did not fail, including a delayed grant; hasFocus is true only
         * once focus is actually granted.
         */
        private var requested = false
        private var hasFocus = false
        private var enabled = true
        /**
         * Delayed gain is accepted, so a request may return DELAYED and the main-looper listener
         * later sets hasFocus on AUDIOFOCUS_GAIN.
         */
        private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAcceptsDelayedFocusGain(true)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(::onFocusChanged, Handler(Looper.getMainLooper()))
            .build()

        @Synchronized
        fun retain(owner: Any) {
            owners += owner
        }

        @Synchronized
        fun setEnabled(value: Boolean) {
            if (enabled == value) return
            enabled = value
            // Disabling abandons an outstanding request; enabling does not request focus again.
            if (!value && requested) abandon()
            Log.i(TAG, "audio focus ${if (value) "enabled" else "disabled"}")
        }

        @Synchronized
        fun requestFromHost() {
            // Does nothing while disabled, with no owners, or when focus is already held; a
            // delayed or lost request is asked for again.
            if (!enabled || owners.isEmpty() || hasFocus) return
            val result = manager.requestAudioFocus(request)
            requested = result != AudioManager.AUDIOFOCUS_REQUEST_FAILED
            hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            Log.i(TAG, "audio focus request result=$result")
        }

        @Synchronized
        fun release(owner: Any) {
            owners.remove(owner)
            // The last owner leaving abandons focus.
            if (owners.isEmpty()) abandon()
        }

        private fun abandon() {
            manager.abandonAudioFocusRequest(request)
            requested = false
            hasFocus = false
            Log.i(TAG, "audio focus released")
        }

        @Synchronized
        private fun onFocusChanged(change: Int) {
            // Callbacks after all owners leave, or after focus was abandoned or permanently lost,
            // are ignored.
            if (owners.isEmpty() || !requested) return
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN -> hasFocus = true
                AudioManager.AUDIOFOCUS_LOSS -> {
                    hasFocus = false
                    // Permanent loss clears requested, so later callbacks are ignored until
                    // requestFromHost succeeds again.
                    requested = false
                }
                // Transient loss keeps requested set, so a later GAIN restores hasFocus.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> hasFocus = false
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> hasFocus = false
            }
            Log.i(TAG, "audio focus change=$change hasFocus=$hasFocus")
        }

        private companion object {
            const val TAG = "xcertplay-usb"
        }
    }
}
