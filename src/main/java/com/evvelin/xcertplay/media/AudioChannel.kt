package com.evvelin.xcertplay.media

import android.media.AudioAttributes

/** The Android output a CarPlay audio stream plays on, as its AudioAttributes usage. */
enum class AudioChannel(val usage: Int) {
    MEDIA(AudioAttributes.USAGE_MEDIA),
    NAVIGATION(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE),
    TELEPHONY(AudioAttributes.USAGE_VOICE_COMMUNICATION),
    ASSISTANT(AudioAttributes.USAGE_ASSISTANT),
}
