/*
 * Probes which sample rates and channel counts this Android host can play as 16-bit PCM or decode
 * as AAC-LC, AAC-ELD and Opus, plus microphone capture rates, and memoizes the answer. probe
 * fingerprints the current output devices and returns the cached Result when the fingerprint
 * matches; otherwise it runs detect under a lock. detect fills a matrix keyed by codec and channel
 * count, using AudioTrack test opens for PCM and decoder opens for the codecs. Result answers
 * per-codec rate queries and folds them into format bit masks. A probe that throws yields a Result
 * carrying failure, which is never cached, so the next call probes again.
 */
package com.evvelin.xcertplay.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.util.Log
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioQualityProfiles

object AudioQualityCapabilities {

    /**
     * Order matters: allowedFormatBits derives each PCM format bit from a rate's index in this
     * list.
     */
    private val RATES = listOf(8_000, 16_000, 24_000, 32_000, 44_100, 48_000)
    private val MICROPHONE_RATES = listOf(8_000, 16_000)

    /**
     * supported maps a codec and channel-count pair to its verified sample rates; a pair absent
     * from the map reads as no rates.
     */
    data class Result(
        private val supported: Map<Pair<AudioCodecKind, Int>, List<Int>>,
        val eldMicrophoneRates: List<Int>,
        val microphoneCaptureRates: List<Int>,
        val eldFramesPerPacket: Set<Int>,
        val nativeOutputRates: Set<Int>,
        val failure: String? = null,
    ) {
        // For Opus the matrix holds only a 48 kHz mono check; when it passed, 16, 24 and 48 kHz
        // mono are all reported together. Stereo Opus is always empty.
        fun rates(codec: AudioCodecKind, channels: Int): List<Int> = when (codec) {
            AudioCodecKind.OPUS -> if (channels == 1 && supported[AudioCodecKind.OPUS to 1]?.contains(48_000) == true) {
                listOf(16_000, 24_000, 48_000)
            } else {
                emptyList()
            }
            else -> supported[codec to channels] ?: emptyList()
        }

        // Requires all of: a successful probe, a decoder accepting 480-sample ELD frames, the ELD
        // encoder at 16 kHz, and mono ELD decode at 16 kHz plus at least one of 44.1 or 48 kHz.
        val compatibleModeAvailable: Boolean get() =
            failure == null &&
                480 in eldFramesPerPacket &&
                16_000 in eldMicrophoneRates &&
                rates(AudioCodecKind.AAC_ELD, 1).let { 16_000 in it && (44_100 in it || 48_000 in it) }

        /** Format bits whose codec, rate and channel count were verified on this host; null after a failed probe. */
        val allowedFormatBits: Set<Long>? by lazy {
            if (failure != null) return@lazy null
            val bits = mutableSetOf<Long>()
            // PCM bit is 2·index+1+channels, except that the last rate uses 13+channels. For
            // example, 44100 (index 4) stereo gives bit 11, while 48000 mono gives bit 14 instead
            // of 12, so bits 12 and 13 are never set here.
            RATES.forEachIndexed { index, rate ->
                for (channels in 1..2) {
                    val bit = if (index == RATES.lastIndex) {
                        13 + channels
                    } else {
                        (index * 2) + 1 + channels
                    }
                    if (rate in rates(AudioCodecKind.LPCM, channels)) bits += 1L shl bit
                }
            }
            // Fixed table of bit, rate and channels; the codec is chosen from the bit number
            // below, so bits 24 and 25 test ELD stereo even though their rates match 22 and 23.
            listOf(
                Triple(22, 44_100, 2),
                Triple(23, 48_000, 2),
                Triple(24, 44_100, 2),
                Triple(25, 48_000, 2),
                Triple(26, 16_000, 1),
                Triple(27, 24_000, 1),
                Triple(28, 16_000, 1),
                Triple(29, 24_000, 1),
                Triple(30, 48_000, 1),
                Triple(31, 44_100, 1),
                Triple(32, 48_000, 1),
                Triple(43, 32_000, 1),
            ).forEach { (bit, rate, channels) ->
                val codec = when (bit) {
                    22, 23 -> AudioCodecKind.AAC_LC
                    28, 29, 30 -> AudioCodecKind.OPUS
                    else -> AudioCodecKind.AAC_ELD
                }
                // Because Opus mono rates are all-or-nothing, bits 28, 29 and 30 are either all
                // set or all clear.
                if (rate in rates(codec, channels)) bits += 1L shl bit
            }
            bits
        }
    }

    /**
     * Pairs a Result with the device fingerprint it was computed for.
     */
    private data class Cached(
        val fingerprint: String,
        val result: Result,
    )

    /** Serializes concurrent probes so MediaCodec probing is not run twice at once. */
    private val probeLock = Any()
    /**
     * Volatile so the unlocked fast path in probe sees a Cached published by another thread.
     */
    @Volatile private var cached: Cached? = null

    fun cached(): Result? = cached?.result

    private fun mediaAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build()

    /** Drops the memoized probe so the next [probe] re-detects; the
     * [Cached.fingerprint] only covers ids/types/rates/channels. */
    fun clearCache() { cached = null }

    /** [force] re-runs detection even on an unchanged fingerprint. */
    fun probe(context: Context, force: Boolean = false): Result {
        val audio = context.applicationContext
            .getSystemService(AudioManager::class.java)
        val outputs = outputDevices(audio)
        val currentFingerprint = fingerprint(outputs)
        // Fast path without the lock; force or a changed fingerprint falls through to a fresh
        // probe.
        cached?.takeIf { !force && it.fingerprint == currentFingerprint }?.let {
            return it.result
        }
        synchronized(probeLock) {
            // Re-checked under the lock so a thread that waited behind a concurrent probe reuses
            // that result instead of probing again.
            cached?.takeIf { !force && it.fingerprint == currentFingerprint }?.let {
                return it.result
            }
            val started = System.nanoTime()
            // Any exception from detect becomes a failed Result rather than propagating to the
            // caller.
            val result = runCatching { detect(outputs) }
                .getOrElse {
                    Log.w(TAG, "audio quality probe failed", it)
                    // Falls back to the exception class name so failure is non-null even when the
                    // message is null.
                    Result(emptyMap(), emptyList(), emptyList(), emptySet(), emptySet(), it.message ?: it.javaClass.simpleName)
                }
            val durationMs = (System.nanoTime() - started) / 1_000_000L
            Log.i(
                TAG,
                "audio quality probe in ${durationMs}ms supported=${ratesSummary(result)} " +
                    "eldMic=${result.eldMicrophoneRates} eldFrames=${result.eldFramesPerPacket} " +
                    "nativeRates=${result.nativeOutputRates} failure=${result.failure}",
            )
            // Only successful probes are cached.
            if (result.failure == null) {
                cached = Cached(currentFingerprint, result)
            }
            return result
        }
    }

    /**
     * A missing AudioManager or a throwing getDevices yields no devices, so no rate counts as
     * native and every PCM rate needs a test track.
     */
    private fun outputDevices(audio: AudioManager?): List<AudioDeviceInfo> =
        runCatching { audio?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.toList() ?: emptyList() }
            .getOrDefault(emptyList())

    /**
     * Encodes each device's id, type, sample rates and channel counts in getDevices order; a
     * change in any of these, or in that order, forces a new probe.
     */
    private fun fingerprint(outputs: List<AudioDeviceInfo>): String = outputs.joinToString("|") {
        "${it.id}:${it.type}:${it.sampleRates.joinToString(",")}:" +
            it.channelCounts.joinToString(",")
    }

    /**
     * Probes run in this order: PCM, AAC-LC, Opus, AAC-ELD, then the microphone checks.
     */
    private fun detect(outputs: List<AudioDeviceInfo>): Result {
        val candidates = listOf(AudioCodecKind.AAC_LC, AudioCodecKind.AAC_ELD, AudioCodecKind.OPUS)
            .associateWith(AudioDecoders::candidates)
        val matrix = linkedMapOf<Pair<AudioCodecKind, Int>, List<Int>>()
        val nativeRates = nativeOutputRates(outputs)
        for (channels in 1..2) {
            matrix[AudioCodecKind.LPCM to channels] = RATES.filter { rate ->
                canOpenTrack(rate, channels, nativeRates)
            }
        }
        verifiedRates(AudioCodecKind.AAC_LC) { rate, channels ->
            decodes(candidates, AudioCodecKind.AAC_LC, rate, channels)
        }.forEach { (channels, rates) -> matrix[AudioCodecKind.AAC_LC to channels] = rates }
        // Only 48 kHz mono is tried for Opus; Result.rates expands it to the lower rates.
        matrix[AudioCodecKind.OPUS to 1] = if (decodes(candidates, AudioCodecKind.OPUS, 48_000, 1)) {
            listOf(48_000)
        } else {
            emptyList()
        }
        matrix[AudioCodecKind.OPUS to 2] = emptyList()

        val frames = linkedSetOf<Int>()
        // any stops at the first accepted frame length, so 512 is added to frames only for a rate
        // and channel count where 480 was rejected.
        val eldResults = verifiedRates(AudioCodecKind.AAC_ELD) { rate, channels ->
            ELD_FRAME_LENGTHS.any {
                decodes(candidates, AudioCodecKind.AAC_ELD, rate, channels, it).also { accepted ->
                    if (accepted) frames += it
                }
            }
        }
        eldResults.forEach { (channels, rates) -> matrix[AudioCodecKind.AAC_ELD to channels] = rates }
        // Only 16 kHz is checked for the ELD encoder.
        val eldMicrophone = listOf(16_000).filterTo(mutableListOf()) { rate ->
            AacEldEncoder.supports(rate)
        }
        val microphone = microphoneCaptureRates()
        return Result(matrix, eldMicrophone, microphone, frames, nativeRates)
    }

    private fun decodes(
        candidates: Map<AudioCodecKind, List<String>>,
        codec: AudioCodecKind,
        rate: Int,
        channels: Int,
        frames: Int? = null,
    ): Boolean {
        // A codec with no candidate decoders is treated as unsupported without building a format.
        val names = candidates[codec] ?: emptyList()
        if (names.isEmpty()) return false
        // A format that cannot be built counts as not decodable instead of failing the whole
        // probe.
        val format = runCatching { AudioDecoders.format(codec, rate, channels, frames) }
            .getOrNull() ?: return false
        return AudioDecoders.canOpen(format, names)
    }

    private fun verifiedRates(
        codec: AudioCodecKind,
        decode: (rate: Int, channels: Int) -> Boolean,
    ): Map<Int, List<Int>> {
        // Groups the profile's configured formats by channel count, then dedups and sorts each
        // rate list and keeps only the rates that decode; channel counts the profile never
        // configures get no entry.
        val configuredRates = linkedMapOf<Int, MutableList<Int>>()
        AudioQualityProfiles.formatsFor(codec).forEach { (rate, channels) ->
            configuredRates.getOrPut(channels) { mutableListOf() } += rate
        }
        return configuredRates.mapValues { (channels, rates) ->
            rates.distinct().sorted().filter { rate -> decode(rate, channels) }
        }
    }

    /**
     * Logging-only view of every codec at one and two channels, as seen through Result.rates.
     */
    private fun ratesSummary(result: Result): Map<AudioCodecKind, Map<Int, List<Int>>> =
        AudioCodecKind.entries.associateWith { codec ->
            (1..2).associateWith { channels -> result.rates(codec, channels) }
        }

    /** Sample rates advertised by the output devices; these are treated as
     * playable without opening a test track. */
    private fun nativeOutputRates(outputs: List<AudioDeviceInfo>): Set<Int> =
        buildSet { outputs.forEach { addAll(it.sampleRates.toList()) } }

    /**
     * A rate any output device advertises is accepted for both mono and stereo without opening a
     * track.
     */
    private fun canOpenTrack(rate: Int, channels: Int, nativeRates: Set<Int>): Boolean {
        if (rate in nativeRates) return true
        return runCatching {
            val channelMask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else
                AudioFormat.CHANNEL_OUT_STEREO
            val minBuffer = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
            // A non-positive minimum buffer size means the configuration is rejected, so no track
            // is built.
            if (minBuffer <= 0) return@runCatching false
            val track = AudioTrack.Builder()
                .setAudioAttributes(mediaAttributes())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(channelMask)
                    .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(minBuffer * 2)
                .build()
            // finally releases the track after the state check; a builder that throws is caught by
            // runCatching and counts as unsupported.
            try {
                track.state == AudioTrack.STATE_INITIALIZED
            } finally {
                track.release()
            }
        }.getOrDefault(false)
    }

    /**
     * No recorder is opened; a positive minimum buffer size for mono 16-bit input is the only
     * test.
     */
    private fun microphoneCaptureRates(): List<Int> =
        MICROPHONE_RATES.filter { rate ->
            runCatching {
                AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    .let { it > 0 }
            }.getOrDefault(false)
        }

    // Frame lengths tried when probing AAC-ELD decoders.
    private val ELD_FRAME_LENGTHS = listOf(480, 512)

    private const val TAG = "xcertplay-usb"
}
