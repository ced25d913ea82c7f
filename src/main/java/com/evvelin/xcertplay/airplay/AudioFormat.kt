/*
 * Describes one audio stream format, with the audio type defaulting to "media" and frames per
 * packet to null.
 */
package com.evvelin.xcertplay.airplay

data class AudioFormat(
    val codec: AudioCodecKind,
    val sampleRate: Int,
    val channels: Int,
    val payloadType: Int,
    val audioType: String = "media",
    val framesPerPacket: Int? = null,
)
