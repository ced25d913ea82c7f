/*
 * Holds one AudioChannel value together with one AudioContentType value, immutably.
 */
package com.evvelin.xcertplay.media

data class AudioChannelSelection(
    val channel: AudioChannel,
    val contentType: AudioContentType,
)
