/*
 * Maps an audio route, whether the link is wireless and whether Opus is on to a codec and to the
 * sample rates and channel counts that route offers. The persistent variants and formatsFor walk
 * three fixed link cases: wired with Opus, wireless with Opus and wireless without Opus. Wired
 * results ignore the Opus flag, so a fourth case would add nothing.
 */
package com.evvelin.xcertplay.airplay

object AudioQualityProfiles {
    /**
     * Also gives the mono count for the assistant, phone and navigation routes.
     */
    const val MICROPHONE_CHANNELS = 1
    const val MICROPHONE_MAX_RATE = 16_000

    /**
     * A wired link gives LPCM even for music, so codec(MUSIC, false, true) is LPCM while
     * codec(MUSIC, true, true) is AAC_LC.
     */
    fun codec(route: Route, wireless: Boolean, opus: Boolean): AudioCodecKind = when {
        !wireless -> AudioCodecKind.LPCM
        route == Route.MUSIC -> AudioCodecKind.AAC_LC
        opus -> AudioCodecKind.OPUS
        else -> AudioCodecKind.AAC_ELD
    }

    fun rates(route: Route, wireless: Boolean, opus: Boolean): List<Int> = when (route) {
        Route.MUSIC -> listOf(44_100, 48_000)
        Route.ASSISTANT -> if (!wireless) listOf(24_000, 32_000, 44_100, 48_000) else if (opus) listOf(24_000, 48_000) else listOf(24_000, 44_100, 48_000)
        Route.NAVIGATION -> if (wireless && opus) listOf(48_000) else listOf(44_100, 48_000)
        Route.PHONE -> if (!wireless) listOf(8_000, 16_000, 24_000, 32_000) else if (opus) listOf(16_000, 24_000, 48_000) else listOf(16_000, 24_000, 32_000)
        Route.MICROPHONE -> if (wireless) listOf(16_000) else listOf(8_000, 16_000)
    }

    fun channels(route: Route, wireless: Boolean, opus: Boolean): List<Int> = when (route) {
        Route.MUSIC -> listOf(2)
        Route.NAVIGATION -> if (wireless && opus) listOf(MICROPHONE_CHANNELS) else listOf(MICROPHONE_CHANNELS, 2)
        Route.ASSISTANT, Route.PHONE -> listOf(MICROPHONE_CHANNELS)
        Route.MICROPHONE -> listOf(MICROPHONE_CHANNELS)
    }

    /**
     * For PHONE, the merged lists give 8000, 16000, 24000, 32000, 48000.
     */
    fun persistentRates(route: Route): List<Int> = listOf(
        false to true,
        true to true,
        true to false,
    ).flatMap { (wireless, opus) -> rates(route, wireless, opus) }.distinct().sorted()

    fun persistentChannels(route: Route): List<Int> = listOf(
        false to true,
        true to true,
        true to false,
    ).flatMap { (wireless, opus) -> channels(route, wireless, opus) }.distinct().sorted()

    /**
     * Pairs are rate to channel. For example, formatsFor(OPUS) gives (16000,1), (24000,1) and
     * (48000,1), from the phone, assistant and navigation routes.
     */
    fun formatsFor(codec: AudioCodecKind): Set<Pair<Int, Int>> {
        val result = mutableSetOf<Pair<Int, Int>>()
        // The microphone route is skipped, so its rates never add to any codec's set.
        enumValues<Route>().filter { it != Route.MICROPHONE }.forEach { route ->
            listOf(false to true, true to true, true to false).forEach { (wireless, opus) ->
                if (this@AudioQualityProfiles.codec(route, wireless, opus) == codec) {
                    channels(route, wireless, opus).forEach { channel ->
                        rates(route, wireless, opus).forEach { rate -> result.add(rate to channel) }
                    }
                }
            }
        }
        return result
    }

    enum class Route { MUSIC, ASSISTANT, NAVIGATION, PHONE, MICROPHONE }
}
