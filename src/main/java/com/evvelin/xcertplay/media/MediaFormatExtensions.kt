package com.evvelin.xcertplay.media

import android.media.MediaFormat

/** 读取整型键；键不存在或读取失败时返回 null。 */
private fun MediaFormat.intOrNull(key: String): Int? =
    if (containsKey(key)) {
        // Any exception from getInteger gives null instead of reaching the caller.
        try {
            getInteger(key)
        } catch (e: Exception) {
            null
        }
    } else null
