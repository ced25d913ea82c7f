package com.evvelin.xcertplay.airplay

/** One touch contact: slot id, position as a 0..1 fraction of the screen, and whether it is down. */
data class AirPlayContact(
    val id: Int,
    val x: Double,
    val y: Double,
    val pressed: Boolean,
)
