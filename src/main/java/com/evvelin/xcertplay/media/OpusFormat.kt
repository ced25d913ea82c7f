/*
 * Builds the Opus identification header and the 8-byte little-endian codec-delay and seek-pre-roll
 * values for 48 kHz output; header bytes 16 to 18 stay zero.
 */
package com.evvelin.xcertplay.media

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Opus header and codec-specific data for the fixed output format. */
object OpusFormat {
    const val OUTPUT_RATE = 48_000
    const val OUTPUT_CHANNELS = 1

    /**
     * Equals the 312-sample pre-skip written in head, since 312 / 48000 s is 6.5 ms.
     */
    private const val CODEC_DELAY_NANOS = 6_500_000L
    private const val SEEK_PRE_ROLL_NANOS = 80_000_000L

    fun head(channels: Int = OUTPUT_CHANNELS, sampleRate: Int = OUTPUT_RATE): ByteArray =
        ByteArray(19).also { h ->
            "OpusHead".toByteArray(Charsets.US_ASCII).copyInto(h, 0)
            // Version byte; Opus headers use version 1.
            h[8] = 1
            h[9] = channels.toByte()
            // Pre-skip of 312 samples (6.5 ms at 48 kHz), little-endian.
            h[10] = (312 and 0xFF).toByte()
            h[11] = (312 ushr 8).toByte()
            // Sample rate as 32-bit little-endian: 48000 is 0x0000BB80, giving bytes 0x80, 0xBB,
            // 0x00, 0x00.
            h[12] = sampleRate.toByte()
            h[13] = (sampleRate ushr 8).toByte()
            h[14] = (sampleRate ushr 16).toByte()
            h[15] = (sampleRate ushr 24).toByte()
        }

    fun codecDelay(): ByteArray = longLittleEndian(CODEC_DELAY_NANOS)

    fun seekPreRoll(): ByteArray = longLittleEndian(SEEK_PRE_ROLL_NANOS)

    private fun longLittleEndian(value: Long): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()
}
