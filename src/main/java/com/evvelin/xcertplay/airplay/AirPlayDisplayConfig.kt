package com.evvelin.xcertplay.airplay

/** The display the head unit advertises to the phone. */
data class AirPlayDisplayConfig(
    val widthPixels: Int,
    val heightPixels: Int,
    val widthPhysicalMm: Int? = null,
    val heightPhysicalMm: Int? = null,
    val safeArea: AirPlayInsets? = null,
    val primaryViewArea: AirPlayViewArea? = null,
    val viewAreas: List<AirPlayViewArea> = emptyList(),
    val initialViewArea: Int = 0,
)
