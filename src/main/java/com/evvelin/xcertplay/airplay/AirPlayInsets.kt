package com.evvelin.xcertplay.airplay

/** Insets in surface pixels. */
data class AirPlayInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
