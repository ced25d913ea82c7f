package com.evvelin.xcertplay.airplay

/** The part of the activity, in activity pixels, that is safe to draw on. */
data class SafeAreaRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
