/*
 * Checks the audio stream descriptions built for CarPlay and the lookup of one format from a bit.
 * Each description is reduced to its stream type, its audio type and the set bit numbers of its
 * output and input masks, so that one string per stream can be compared. The cases cover wired
 * LPCM, wireless Opus and AAC-ELD, narrowing to formats that can play, the microphone's limit, and
 * lookup by exactly one bit.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CarPlayAudioFormatsTest {
    /** "type audioType output/input" in hex bits, per advertised stream. */
    private fun build(quality: AudioQualitySettings = AudioQualitySettings(), microphone: Boolean = true, wireless: Boolean = false, supported: Set<Long>? = null) =
        CarPlayAudioFormats.build(quality, microphone, wireless, supported).map {
            "${it["type"]} ${it["audioType"]} ${bits(it["audioOutputFormats"])}/${bits(it["audioInputFormats"])}"
        }

    /**
     * Lists the set bit numbers from 0 to 63, so a mask of 20 (binary 10100) gives [2, 4]; a
     * missing mask stays null.
     */
    private fun bits(mask: Any?) = (mask as Long?)?.let { m -> (0..63).filter { m shr it and 1L == 1L } }

    @Test
    fun wiredRoutesOfferLpcmWithinTheirLimits() {
        assertEquals(
            listOf(
                "100 compatibility [6, 8, 10, 14]/[2, 4]", "101 compatibility [10, 11, 14, 15]/null",
                "100 default [6, 8, 10, 14]/[2, 4]", "100 alert [10, 11, 14, 15]/null", "100 media [11, 15]/null",
                "100 telephony [2, 4, 6]/[2, 4]", "100 speechRecognition [6, 8, 10, 14]/[2, 4]",
                "101 default [10, 11, 14, 15]/null", "102 media [22, 23]/null",
            ),
            build(),
        )
    }

    @Test
    fun wirelessVoiceRoutesTakeOpusOrElsewiseAacEld() {
        val opus = build(wireless = true)
        assertEquals("100 default [29, 30]/[28]", opus[2])
        assertEquals("100 alert [30]/null", opus[3])
        assertEquals("100 telephony [28, 29]/[28]", opus[5])
        // With Opus switched off, the wireless voice routes take AAC-ELD bits instead.
        val eld = build(AudioQualitySettings(opusEnabled = false), wireless = true)
        assertEquals("100 default [27, 31, 32]/[26]", eld[2])
        assertEquals("100 alert [24, 25, 31, 32]/null", eld[3])
        assertEquals("100 telephony [26, 27]/[26]", eld[5])
    }

    @Test
    fun outputIsNarrowedToWhatPlaysUnlessNothingIsLeft() {
        // Only bits 14, 11 and 4 can play: default keeps 14, telephony keeps 4 and media keeps 11,
        // while stream 102's media route has none of them and so keeps all its bits.
        val narrowed = build(supported = setOf(1L shl 14, 1L shl 11, 1L shl 4))
        assertEquals("100 default [14]/[2, 4]", narrowed[2])
        assertEquals("100 telephony [4]/[2, 4]", narrowed[5])
        assertEquals("100 media [11]/null", narrowed[4])
        assertEquals("102 media [22, 23]/null", narrowed[8])
    }

    @Test
    fun microphoneFollowsItsLimitOrIsLeftOut() {
        // This limit keeps only input bit 2 of [2, 4].
        val low = build(AudioQualitySettings(microphone = AudioQualityLimit(8_000, 2)))
        assertEquals("100 default [6, 8, 10, 14]/[2]", low[2])
        // Without a microphone, no stream has an input mask.
        assertTrue(build(microphone = false).all { it.endsWith("/null") })
    }

    @Test
    fun aFormatIsLookedUpFromExactlyOneKnownBit() {
        assertEquals(AudioFormat(AudioCodecKind.AAC_LC, 48_000, 2, 96, "media"), CarPlayAudioFormats.format(1L shl 23, "media"))
        // The trailing 480 is carried into the format it returns.
        assertEquals(AudioFormat(AudioCodecKind.AAC_ELD, 32_000, 1, 96, "default", 480), CarPlayAudioFormats.format(1L shl 43, "default", 480))
        assertEquals(AudioCodecKind.LPCM to 44_100, CarPlayAudioFormats.format(1L shl 10, "alert")!!.let { it.codec to it.sampleRate })
        // Two bits set at once do not name a single format.
        assertNull(CarPlayAudioFormats.format(3L shl 14, "media"))
        // Bit 12 is set alone but matches no known format.
        assertNull(CarPlayAudioFormats.format(1L shl 12, "media"))
    }
}
