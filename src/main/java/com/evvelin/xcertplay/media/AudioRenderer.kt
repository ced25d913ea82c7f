package com.evvelin.xcertplay.media

import android.media.AudioAttributes
import android.media.AudioTrack
import android.media.MediaCodec
import android.util.Log
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import android.media.AudioFormat as PcmFormat

/**
 * Plays one AirPlay audio stream: RTP packets of [format] are unwrapped, decoded through [AudioDecoders]
 * unless LPCM, and written to an AudioTrack. With advancedAudioChannelMapping the track's attributes follow
 * the stream's channel (navigation, telephony, assistant, media); otherwise every stream plays as media.
 */
class AudioRenderer(
    type: Int,
    val format: AudioFormat,
    advancedAudioChannelMapping: Boolean,
    bufferDurationMs: Int,
    mediaMetricsMonitor: MediaMetricsMonitor?,
    mediaTap: MediaTap?,
) {
    @Volatile private var mediaMetricsMonitor = mediaMetricsMonitor
    private val selection =
        if (advancedAudioChannelMapping) channelSelection(type, format.audioType)
        else AudioChannelSelection(AudioChannel.MEDIA, AudioContentType.MUSIC)
    // Android's Opus decoders put out 48 kHz whatever the stream's rate.
    private val outputRate = if (format.codec == AudioCodecKind.OPUS) OpusFormat.OUTPUT_RATE else format.sampleRate
    private val track = createTrack(bufferDurationMs)
    // Without a decoder the stream's packets are dropped.
    private val decoder: MediaCodec? = if (format.codec == AudioCodecKind.LPCM) null else runCatching {
        AudioDecoders.open(
            AudioDecoders.format(format.codec, format.sampleRate, format.channels, format.framesPerPacket),
            AudioDecoders.candidates(format.codec),
        ).first
    }.onFailure { Log.w(TAG, "audio $type: no ${format.codec} decoder", it) }.getOrNull()
    private val info = MediaCodec.BufferInfo()
    private var playing = false
    private var closed = false

    @Synchronized
    fun start() {
        if (playing || closed) return
        track.play()
        playing = true
    }

    /** [rtp] is a whole RTP packet; [sample] its timestamp in samples. */
    @Synchronized
    fun submit(rtp: ByteArray, sample: Int) {
        if (closed) return
        val payload = rtpPayload(rtp) ?: return
        mediaMetricsMonitor?.recordAudioPacket()
        // A renderer made for a new format mid-stream gets no start() from the sink.
        start()
        when (format.codec) {
            AudioCodecKind.LPCM -> write(MediaCodecSupport.swap16(payload))
            AudioCodecKind.AAC_LC ->
                decode(MediaCodecSupport.adtsHeader(format.sampleRate, format.channels, payload.size) + payload, sample)
            AudioCodecKind.AAC_ELD, AudioCodecKind.OPUS -> decode(payload, sample)
        }
    }

    fun setMediaMetricsMonitor(monitor: MediaMetricsMonitor?) {
        mediaMetricsMonitor = monitor
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        try { track.stop() } catch (e: Exception) {}
        track.release()
        decoder?.let {
            try { it.stop() } catch (e: Exception) {}
            it.release()
        }
    }

    private fun decode(input: ByteArray, sample: Int) {
        val codec = decoder ?: return
        val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (index >= 0) {
            checkNotNull(codec.getInputBuffer(index)).apply {
                clear()
                put(input)
            }
            // The RTP timestamp is an unsigned sample count.
            val presentationTimeUs = (sample.toLong() and 0xFFFFFFFFL) * 1_000_000L / format.sampleRate
            codec.queueInputBuffer(index, 0, input.size, presentationTimeUs, 0)
        }
        while (true) {
            val output = codec.dequeueOutputBuffer(info, 0)
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (output < 0) continue
            val pcm = ByteArray(info.size)
            checkNotNull(codec.getOutputBuffer(output)).apply {
                position(info.offset)
                get(pcm)
            }
            codec.releaseOutputBuffer(output, false)
            write(pcm)
        }
    }

    private fun write(pcm: ByteArray) {
        track.write(pcm, 0, pcm.size)
    }

    private fun createTrack(bufferDurationMs: Int): AudioTrack {
        val channelMask = if (format.channels == 1) PcmFormat.CHANNEL_OUT_MONO else PcmFormat.CHANNEL_OUT_STEREO
        val minBuffer = AudioTrack.getMinBufferSize(outputRate, channelMask, PcmFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(selection.channel.usage)
                    .setContentType(selection.contentType.value)
                    .build()
            )
            .setAudioFormat(
                PcmFormat.Builder()
                    .setEncoding(PcmFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(outputRate)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minBuffer, outputRate * format.channels * 2 * bufferDurationMs / 1_000))
            .build()
    }

    /** The payload of an RFC 3550 packet: after the 12-byte header, the CSRCs and any extension, before padding. */
    private fun rtpPayload(rtp: ByteArray): ByteArray? {
        if (rtp.size < 12) return null
        val first = rtp[0].toInt()
        var start = 12 + 4 * (first and 0x0F)
        if ((first and 0x10) != 0) {
            if (rtp.size < start + 4) return null
            start += 4 + 4 * (((rtp[start + 2].toInt() and 0xFF) shl 8) or (rtp[start + 3].toInt() and 0xFF))
        }
        val end = if ((first and 0x20) != 0) rtp.size - (rtp.last().toInt() and 0xFF) else rtp.size
        return if (start <= end) rtp.copyOfRange(start, end) else null
    }

    /** The channel of stream [type] (100 main, 101 alternate, 102 main high) carrying [audioType]. */
    private fun channelSelection(type: Int, audioType: String): AudioChannelSelection = when {
        audioType == "telephony" -> AudioChannelSelection(AudioChannel.TELEPHONY, AudioContentType.SPEECH)
        audioType == "speechRecognition" -> AudioChannelSelection(AudioChannel.ASSISTANT, AudioContentType.SPEECH)
        audioType == "alert" -> AudioChannelSelection(AudioChannel.NAVIGATION, AudioContentType.SONIFICATION)
        // The alternate stream carries navigation prompts.
        type == 101 -> AudioChannelSelection(AudioChannel.NAVIGATION, AudioContentType.SPEECH)
        else -> AudioChannelSelection(AudioChannel.MEDIA, AudioContentType.MUSIC)
    }

    private companion object {
        const val TAG = "xcertplay-usb"
        const val INPUT_TIMEOUT_US = 10_000L
    }
}
