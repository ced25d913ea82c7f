package com.evvelin.xcertplay.airplay

import kotlin.math.roundToInt

/**
 * Display scale in tenths: 10 renders the phone's UI at the activity's size, 15 makes it 1.5 times
 * larger by advertising a surface 1.5 times smaller. Sizes stay even, as video encoders need.
 */
object CarPlayDisplayScale {
    fun apply(base: AirPlayDisplayConfig, scaleTenths: Int): AirPlayDisplayConfig {
        require(scaleTenths > 0) { "Display scale must be positive" }
        if (scaleTenths == 10) return base
        fun scaled(pixels: Int) = maxOf(2, (pixels * 10.0 / scaleTenths / 2).roundToInt() * 2)
        return base.copy(widthPixels = scaled(base.widthPixels), heightPixels = scaled(base.heightPixels))
    }
}
