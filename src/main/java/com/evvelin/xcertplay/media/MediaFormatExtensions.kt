package com.evvelin.xcertplay.media

import android.media.MediaFormat

/** Reads an integer key; null when the key is missing or the read fails. */
private fun MediaFormat.intOrNull(key: String): Int? =
    if (containsKey(key)) {
        // Any exception from getInteger gives null instead of reaching the caller.
        try {
            getInteger(key)
        } catch (e: Exception) {
            null
        }
    } else null
