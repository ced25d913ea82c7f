/*
 * Packs a two-byte AAC-LC AudioSpecificConfig.
 */
package com.evvelin.xcertplay.media

object AacLcFormat {
    private const val OBJECT_TYPE_LC = 2

    /** Two-byte MPEG-4 AudioSpecificConfig, MSB first. */
    fun audioSpecificConfig(sampleRate: Int, channels: Int): ByteArray {
        val audioObjectType = OBJECT_TYPE_LC shl 11
        val frequencyIndex = MediaCodecSupport.aacFrequencyIndex(sampleRate) shl 7
        // The bits are 5 for object type, 4 for frequency index, 4 for channels, then 3 zero bits;
        // channels are clamped to 1..7.
        val channelConfiguration = channels.coerceIn(1, 7) shl 3
        val value = audioObjectType or frequencyIndex or channelConfiguration
        return byteArrayOf((value ushr 8).toByte(), value.toByte())
    }
}
