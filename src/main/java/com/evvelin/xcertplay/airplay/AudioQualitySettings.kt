/*
 * Holds per-route rate and channel limits plus an Opus switch. Every route defaults to 48 kHz
 * except phone (24 kHz) and microphone (16 kHz).
 */
package com.evvelin.xcertplay.airplay

data class AudioQualitySettings(
    val opusEnabled: Boolean = true,
    val music: AudioQualityLimit = AudioQualityLimit(48_000, 2),
    val assistant: AudioQualityLimit = AudioQualityLimit(48_000, 1),
    val navigation: AudioQualityLimit = AudioQualityLimit(48_000, 2),
    val phone: AudioQualityLimit = AudioQualityLimit(24_000, 1),
    val microphone: AudioQualityLimit = AudioQualityLimit(16_000, 1),
)
