/*
 * Encodes packets of two-byte mono PCM samples into AAC-ELD frames using an Android MediaCodec.
 * create picks the first encoder that advertises the ELD profile and starts. Each encode call
 * queues one packet and then drains whatever output is ready. No frame is returned until the
 * codec's configuration has been parsed and matched against the expected rate, channel count and
 * packet size.
 */
package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import java.io.Closeable

class AacEldEncoder private constructor(
    private val codec: MediaCodec,
    private val sampleRate: Int,
    private val framesPerPacket: Int
) : Closeable {
    private val info = MediaCodec.BufferInfo()
    private var closed = false
    /**
     * Set once a configuration passes verify; drain raises an error on data frames that arrive
     * before that.
     */
    private var verified = false
    /**
     * Running count of frames queued, from which each presentation time is derived.
     */
    private var samplesSubmitted = 0L

    @Synchronized
    fun encode(pcm: ByteArray): List<ByteArray> {
        check(!closed)
        // Input must be exactly one packet of two-byte mono samples, for example 960 bytes for 480
        // frames.
        require(pcm.size == framesPerPacket * 2)
        val input = codec.dequeueInputBuffer(10_000)
        if (input < 0) return drain()
        val buffer = checkNotNull(codec.getInputBuffer(input))
        buffer.clear()
        buffer.put(pcm)
        // Timestamp in microseconds from the frames already queued: after 100 packets of 480
        // frames at 48000 Hz, 48000 × 1000000 / 48000 = 1000000.
        codec.queueInputBuffer(
            input,
            0,
            pcm.size,
            samplesSubmitted * 1_000_000 / sampleRate,
            0
        )
        samplesSubmitted += framesPerPacket
        return drain()
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Stop failures are ignored so that release still runs.
        try { codec.stop() } catch (e: Exception) {}
        codec.release()
    }

    private fun drain(): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        // Loops until dequeue returns something other than a format change or a buffer index, such
        // as no output within 10 ms, then returns the collected frames.
        while (true) {
            when (val output = codec.dequeueOutputBuffer(info, 10_000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The configuration can arrive through the output format's csd-0 instead of a
                    // flagged buffer; both paths go through verify.
                    val codecConfig = checkNotNull(codec.outputFormat.getByteBuffer("csd-0"))
                    codecConfig.duplicate().also { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it); verify(it) } }
                }
                in 0..Int.MAX_VALUE -> try {
                    // The finally block returns the buffer to the codec even when verify or error
                    // throws.
                    val encoded = checkNotNull(codec.getOutputBuffer(output))
                    // The duplicate has its own position and limit, trimmed to the valid range
                    // given in info.
                    encoded.duplicate().also { buffer ->
                        buffer.position(info.offset); buffer.limit(info.offset + info.size)
                        val bytes = ByteArray(info.size); buffer.get(bytes)
                        when {
                            // Configuration buffers are checked but never returned as frames;
                            // empty buffers are dropped.
                            info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 -> verify(bytes)
                            bytes.isNotEmpty() -> if (verified) frames.add(bytes) else error("AAC-ELD encoder did not provide a valid AudioSpecificConfig")
                        }
                    }
                } finally { codec.releaseOutputBuffer(output, false) }
                else -> return frames
            }
        }
    }

    private fun verify(bytes: ByteArray) {
        val description = AacEldFormat.parse(bytes)
        // parse yields null for malformed bytes, which also fails this check.
        check(description == AacEldFormat.Description(sampleRate, 1, framesPerPacket)) { "AAC-ELD encoder produced an incompatible configuration: $description" }
        verified = true
    }

    companion object {
        /**
         * Builds a real encoder and feeds it eight silent packets. Any exception, including no
         * output at all, makes this false, and use closes the codec either way.
         */
        fun supports(sampleRate: Int, framesPerPacket: Int = AacEldFormat.DEFAULT_FRAMES_PER_PACKET) = runCatching {
            create(sampleRate, framesPerPacket).use { encoder ->
                check(List(8) { encoder.encode(ByteArray(framesPerPacket * 2)) }.any { it.isNotEmpty() }) { "AAC-ELD encoder produced no packets" }
            }
        }.isSuccess

        fun create(sampleRate: Int, framesPerPacket: Int = AacEldFormat.DEFAULT_FRAMES_PER_PACKET, bitrate: Int = 48_000): AacEldEncoder {
            var lastError: Exception? = null
            // Tries regular codecs in list order and returns the first that configures and starts;
            // the last failure becomes the cause of the final exception.
            for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (!info.isEncoder || MediaFormat.MIMETYPE_AUDIO_AAC !in info.supportedTypes) continue
                var codec: MediaCodec? = null
                try {
                    val mediaCapabilities = info.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC)
                    if (mediaCapabilities.profileLevels.none { it.profile == MediaCodecInfo.CodecProfileLevel.AACObjectELD }) continue
                    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD)
                        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, framesPerPacket * 2)
                    }
                    codec = MediaCodec.createByCodecName(info.name)
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()
                    return AacEldEncoder(codec, sampleRate, framesPerPacket)
                } catch (e: Exception) {
                    lastError = e
                    // A partly set-up codec is freed before the next candidate is tried. Cleanup
                    // errors are swallowed, so lastError keeps the original failure.
                    try { codec?.stop() } catch (e2: Exception) {}
                    try { codec?.release() } catch (e2: Exception) {}
                }
            }
            throw IllegalStateException("No compatible AAC-ELD encoder", lastError)
        }
    }
}
