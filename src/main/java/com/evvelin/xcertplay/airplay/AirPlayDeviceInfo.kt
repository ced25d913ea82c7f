package com.evvelin.xcertplay.airplay

/** What the phone says about itself when the AirPlay session starts. */
data class AirPlayDeviceInfo(
    val name: String,
    val model: String,
    val osVersion: String,
)
