/*
 * Holds a view area's pixel width and height, with optional insets that default to null.
 */
package com.evvelin.xcertplay.airplay

data class AirPlayViewArea(
    val widthPixels: Int,
    val heightPixels: Int,
    val safeArea: AirPlayInsets? = null,
)
