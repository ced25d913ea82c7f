/*
 * Holds an optional fixed even resolution that, when enabled, replaces the pixel size of an
 * AirPlay display config and clears its safe area and view areas. When it is disabled, the config
 * passes through unchanged.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import kotlin.math.roundToInt

data class CarPlayWebDisplayConfig(
    val enabled: Boolean = false,
    val width: Int = 1280,
    val height: Int = 720,
    val preview: Boolean = true,
) {
    init {
        // Construction fails on odd or out-of-range sizes; the defaults of 1280x720 pass.
        require(width in 320..3840 && height in 240..2160 && width % 2 == 0 && height % 2 == 0) {
            "Resolution must use even dimensions between 320 x 240 and 3840 x 2160"
        }
    }

    fun override(display: AirPlayDisplayConfig) : AirPlayDisplayConfig {
        if (!enabled)
            return display
        return display.copy(
            widthPixels = width,
            heightPixels = height,
            // Use a square pixel shape for the repurposed frame.
            heightPhysicalMm = display.widthPhysicalMm?.let {
                // For example, 300 mm at 1280x720 gives 168.75, which rounds to 169. The result is
                // at least 1, and a null width keeps a null height.
                Math.max(1, (it.toDouble() * height / width).roundToInt())
            },
            safeArea = null,
            primaryViewArea = null,
            viewAreas = emptyList(),
            initialViewArea = 0,
        )
    }
}
