/*
 * Works out which audio formats to advertise for each CarPlay audio stream and decodes a single
 * advertised format bit back into an AudioFormat. build() calls mask() once per route and codec,
 * and mask() walks the shared FORMATS table, keeping each format whose codec, channel count and
 * sample rate fit the route and the quality limit. entry() turns each mask into one ordered map.
 * format() reads the same table the other way, mapping one bit back to its codec, rate and
 * channels.
 */
package com.evvelin.xcertplay.airplay

object CarPlayAudioFormats {
    fun build(
        quality: AudioQualitySettings,
        microphone: Boolean,
        wireless: Boolean,
        supportedOutput: Set<Long>? = null,
    ): List<Map<String, Any>> {
        val opus = quality.opusEnabled
        // ORs all advertised output masks into one; null stays null, so no narrowing is done, and
        // an empty set gives 0L, which mask() treats as "nothing advertised" and falls back to the
        // unnarrowed bits.
        val advertisedOutput = supportedOutput?.fold(0L) { acc, value -> acc or value }
        // The assistant codec is reused for the navigation, phone and microphone masks, while
        // music gets separate LPCM and AAC-LC masks.
        val assistant = AudioQualityProfiles.codec(AudioQualityProfiles.Route.ASSISTANT, wireless, opus)
        val music = AudioQualityProfiles.codec(AudioQualityProfiles.Route.MUSIC, wireless, opus)
        val assistantBits = mask(
            advertisedOutput,
            wireless,
            opus,
            assistant,
            listOf(AudioQualityProfiles.Route.ASSISTANT),
            quality.assistant,
        )
        val navigationBits = mask(
            advertisedOutput,
            wireless,
            opus,
            assistant,
            listOf(AudioQualityProfiles.Route.NAVIGATION),
            quality.navigation,
        )
        val phoneBits = mask(
            advertisedOutput,
            wireless,
            opus,
            assistant,
            listOf(AudioQualityProfiles.Route.PHONE),
            quality.phone,
        )
        val musicLpcmBits = mask(
            advertisedOutput,
            wireless,
            opus,
            AudioCodecKind.LPCM,
            listOf(AudioQualityProfiles.Route.MUSIC),
            quality.music,
        )
        val musicAacBits = mask(
            advertisedOutput,
            wireless,
            opus,
            AudioCodecKind.AAC_LC,
            listOf(AudioQualityProfiles.Route.MUSIC),
            quality.music,
        )
        // The microphone mask is clamped to MICROPHONE_MAX_RATE and MICROPHONE_CHANNELS and passes
        // allowFallback = false, so it is never narrowed to the advertised output set.
        val micBits = if (microphone) {
            mask(
                advertisedOutput,
                wireless,
                opus,
                assistant,
                listOf(AudioQualityProfiles.Route.MICROPHONE),
                AudioQualityLimit(
                    quality.microphone.sampleRate.coerceAtMost(AudioQualityProfiles.MICROPHONE_MAX_RATE),
                    AudioQualityProfiles.MICROPHONE_CHANNELS,
                ),
                false,
            )
        } else {
            null
        }
        // Entries are emitted in this order. Because entry() drops a null or zero input mask, a
        // disabled microphone leaves audioInputFormats off every entry.
        return buildList {
            add(entry(100, "compatibility", assistantBits, micBits))
            add(entry(101, "compatibility", navigationBits))
            add(entry(100, "default", assistantBits, micBits))
            add(entry(100, "alert", navigationBits))
            add(entry(100, "media", musicLpcmBits))
            add(entry(100, "telephony", phoneBits, micBits))
            add(entry(100, "speechRecognition", assistantBits, micBits))
            add(entry(101, "default", navigationBits))
            add(entry(102, "media", musicAacBits))
        }
    }

    /**
     * The format of one advertised bit, e.g. bit 23 gives AAC-LC 48000 Hz stereo; null when the
     * mask is not exactly one known bit.
     */
    fun format(mask: Long, audioType: String, framesPerPacket: Int? = null): AudioFormat? =
        FORMATS.firstOrNull { 1L shl it.bit == mask }
            ?.let { AudioFormat(it.codec, it.rate, it.channels, 96, audioType, framesPerPacket) }

    /**
     * Returns one bit per FORMATS row that passes every check. For example, with codec AAC_LC, a
     * limit of 48000 Hz stereo and a route whose channels include 2 and whose rates include 48000,
     * bit 23 is set and the result is 1L shl 23.
     */
    private fun mask(
        supportedOutput: Long?,
        wireless: Boolean,
        opus: Boolean,
        codec: AudioCodecKind,
        routes: List<AudioQualityProfiles.Route>,
        limit: AudioQualityLimit,
        allowFallback: Boolean = true,
    ): Long {
        val channels = routes.flatMap { AudioQualityProfiles.channels(it, wireless, opus) }.toSet()
        var bits = 0L
        for (format in FORMATS) {
            if (format.codec != codec || format.channels !in channels || format.channels > limit.channels || format.rate > limit.sampleRate) continue
            val supported = routes.any { format.rate in AudioQualityProfiles.rates(it, wireless, opus) }
            if (supported) bits = bits or (1L shl format.bit)
        }
        // Narrow to the advertised formats unless that leaves nothing.
        val intersected = supportedOutput?.let { bits and it }
        // Without fallback the raw bits are returned and the advertised mask is ignored; with it,
        // a null or zero intersection also returns the raw bits.
        return if (allowFallback) intersected?.takeIf { it != 0L } ?: bits else bits
    }

    private fun entry(
        type: Int,
        audioType: String,
        outputFormats: Long,
        inputFormats: Long? = null,
    ): Map<String, Any> = linkedMapOf(
        "type" to type,
        "audioType" to audioType,
        "audioOutputFormats" to outputFormats,
    ).also { map ->
        if (inputFormats != null && inputFormats != 0L) map["audioInputFormats"] = inputFormats
    }

    private data class Format(
        val bit: Int,
        val codec: AudioCodecKind,
        val rate: Int,
        val channels: Int,
    )

    /**
     * Masks are Long because some bits go past 31, up to bit 43. The loop gives mono rate i bit
     * 2i+2 and stereo bit 2i+3, so 8000 Hz uses bits 2 and 3 and 44100 Hz uses bits 10 and 11.
     * Every bit number appears once, so format() can find at most one row.
     */
    private val FORMATS: List<Format> = buildList {
        listOf(8000, 16000, 24000, 32000, 44100).forEachIndexed { index, rate ->
            add(Format(index * 2 + 2, AudioCodecKind.LPCM, rate, 1))
            add(Format(index * 2 + 3, AudioCodecKind.LPCM, rate, 2))
        }
        add(Format(14, AudioCodecKind.LPCM, 48000, 1))
        add(Format(15, AudioCodecKind.LPCM, 48000, 2))
        add(Format(22, AudioCodecKind.AAC_LC, 44100, 2))
        add(Format(23, AudioCodecKind.AAC_LC, 48000, 2))
        add(Format(28, AudioCodecKind.OPUS, 16000, 1))
        add(Format(29, AudioCodecKind.OPUS, 24000, 1))
        add(Format(30, AudioCodecKind.OPUS, 48000, 1))
        add(Format(24, AudioCodecKind.AAC_ELD, 44100, 2))
        add(Format(25, AudioCodecKind.AAC_ELD, 48000, 2))
        add(Format(26, AudioCodecKind.AAC_ELD, 16000, 1))
        add(Format(27, AudioCodecKind.AAC_ELD, 24000, 1))
        add(Format(31, AudioCodecKind.AAC_ELD, 44100, 1))
        add(Format(32, AudioCodecKind.AAC_ELD, 48000, 1))
        add(Format(43, AudioCodecKind.AAC_ELD, 32000, 1))
    }
}
