package com.evvelin.xcertplay.media

import android.media.AudioAttributes

/** What a CarPlay audio stream carries, as its AudioAttributes content type. */
enum class AudioContentType(val value: Int) {
    MUSIC(AudioAttributes.CONTENT_TYPE_MUSIC),
    SPEECH(AudioAttributes.CONTENT_TYPE_SPEECH),
    SONIFICATION(AudioAttributes.CONTENT_TYPE_SONIFICATION),
}
