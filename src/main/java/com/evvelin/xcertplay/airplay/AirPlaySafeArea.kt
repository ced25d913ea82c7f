package com.evvelin.xcertplay.airplay

/** Maps a safe area given in activity pixels onto a surface of another size. */
object AirPlaySafeArea {
    /** Null when the whole activity is safe. */
    fun toInsets(
        safeArea: SafeAreaRect,
        activityWidth: Int,
        activityHeight: Int,
        surfaceWidth: Int,
        surfaceHeight: Int,
    ): AirPlayInsets? {
        fun x(pixels: Int) = (pixels.coerceIn(0, activityWidth).toLong() * surfaceWidth / activityWidth).toInt()
        fun y(pixels: Int) = (pixels.coerceIn(0, activityHeight).toLong() * surfaceHeight / activityHeight).toInt()
        val insets = AirPlayInsets(
            left = x(safeArea.left),
            top = y(safeArea.top),
            right = x(activityWidth - safeArea.right),
            bottom = y(activityHeight - safeArea.bottom),
        )
        return insets.takeUnless { it == AirPlayInsets(0, 0, 0, 0) }
    }
}
