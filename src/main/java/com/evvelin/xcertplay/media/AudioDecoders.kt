/*
 * Prepares Android MediaCodec audio decoding for the compressed AudioCodecKind values. mime picks
 * the MIME type, format builds a MediaFormat with codec-specific setup data, candidates lists
 * device decoders for that type, and open starts the first one that accepts the format. LPCM has
 * no MIME type, so format rejects it and candidates returns an empty list.
 */
package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import com.evvelin.xcertplay.airplay.AudioCodecKind
import java.nio.ByteBuffer

object AudioDecoders {
    /**
     * Passed as KEY_MAX_INPUT_SIZE, the largest input buffer in bytes that each decoder is asked
     * to accept.
     */
    private const val MAX_INPUT_SIZE = 65536

    /**
     * AAC_LC and AAC_ELD share one MIME type, so format tells them apart through the AAC profile.
     * A null result means LPCM needs no decoder.
     */
    fun mime(codec: AudioCodecKind): String? =
        when (codec) {
            AudioCodecKind.LPCM -> null
            AudioCodecKind.AAC_LC -> MediaFormat.MIMETYPE_AUDIO_AAC
            AudioCodecKind.OPUS -> MediaFormat.MIMETYPE_AUDIO_OPUS
            AudioCodecKind.AAC_ELD -> MediaFormat.MIMETYPE_AUDIO_AAC
        }

    fun format(
        codec: AudioCodecKind,
        sampleRate: Int,
        channels: Int,
        framesPerPacket: Int? = null,
    ): MediaFormat {
        // Throws IllegalArgumentException for LPCM.
        val type = requireNotNull(mime(codec)) { "$codec 不需要解码器" }
        val format = MediaFormat.createAudioFormat(type, sampleRate, channels)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE)
        when (codec) {
            AudioCodecKind.AAC_LC -> {
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                // AAC_LC input is expected to carry ADTS headers, while AAC_ELD below is marked as
                // raw frames that rely only on csd-0.
                format.setInteger(MediaFormat.KEY_IS_ADTS, 1)
                format.setByteBuffer("csd-0", ByteBuffer.wrap(AacLcFormat.audioSpecificConfig(sampleRate, channels)))
            }
            AudioCodecKind.AAC_ELD -> {
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD)
                format.setInteger(MediaFormat.KEY_IS_ADTS, 0)
                format.setByteBuffer(
                    "csd-0",
                    ByteBuffer.wrap(
                        AacEldFormat.audioSpecificConfig(sampleRate, channels, framesPerPacket ?: AacEldFormat.DEFAULT_FRAMES_PER_PACKET),
                    ),
                )
            }
            AudioCodecKind.OPUS -> {
                // Opus decoders take the identification header, the codec delay and the seek
                // pre-roll as three separate csd buffers.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(OpusFormat.head(channels, sampleRate)))
                format.setByteBuffer("csd-1", ByteBuffer.wrap(OpusFormat.codecDelay()))
                format.setByteBuffer("csd-2", ByteBuffer.wrap(OpusFormat.seekPreRoll()))
            }
            AudioCodecKind.LPCM -> Unit
        }
        return format
    }

    fun candidates(codec: AudioCodecKind): List<String> {
        val type = mime(codec) ?: return emptyList()
        // If the codec list cannot be read, the result is an empty list rather than an exception.
        return runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos }
            .getOrDefault(emptyArray())
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(type, true) } }
            .filter {
                // Only AAC_ELD is narrowed further, to decoders that advertise the ELD profile. A
                // decoder whose capabilities cannot be read is dropped.
                codec != AudioCodecKind.AAC_ELD ||
                    runCatching { it.getCapabilitiesForType(type).profileLevels }
                        .getOrDefault(emptyArray())
                        .any { level -> level.profile == MediaCodecInfo.CodecProfileLevel.AACObjectELD }
            }
            .map { it.name }
    }

    /**
     * Tries names in the given order and returns the first codec that configures and starts,
     * paired with its name. A codec that fails is stopped and released. The last error becomes the
     * cause of the final exception, which is null when candidates is empty.
     */
    fun open(format: MediaFormat, candidates: List<String>): Pair<MediaCodec, String> {
        var last: Exception? = null
        for (name in candidates) {
            var codec: MediaCodec? = null
            try {
                codec = MediaCodec.createByCodecName(name)
                codec.configure(format, null, null, 0)
                codec.start()
                return codec to name
            } catch (e: Exception) {
                last = e
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
            }
        }
        throw IllegalStateException("没有能配置 ${format.getString(MediaFormat.KEY_MIME)} 的解码器", last)
    }

    /**
     * Probes by fully opening a decoder and then stopping and releasing it, so any failure yields
     * false.
     */
    fun canOpen(format: MediaFormat, candidates: List<String>): Boolean =
        runCatching { open(format, candidates).first }.onSuccess {
            runCatching { it.stop() }
            runCatching { it.release() }
        }.isSuccess
}
