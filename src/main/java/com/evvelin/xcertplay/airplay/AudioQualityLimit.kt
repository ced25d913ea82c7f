/*
 * Pairs a sample rate with a channel count, one per route in AudioQualitySettings.
 */
package com.evvelin.xcertplay.airplay

data class AudioQualityLimit(
    val sampleRate: Int,
    val channels: Int,
)
