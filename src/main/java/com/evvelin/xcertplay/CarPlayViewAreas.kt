/*
 * Turns the current activity size and any saved sizes into a list of candidate sizes, each paired
 * with an AirPlay view area. The companion's build puts every size into the current orientation
 * and places the current size at index 0. Each area's pixel size comes from CarPlayDisplayScale,
 * and its insets come from the caller's safe-area function, mapped onto that surface. The envelope
 * fields take maxima per dimension, so width and height may come from different entries. indexFor
 * looks up exact sizes, and in split screen it also stores a ratio that later reads of
 * splitScreenRatio see.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlaySafeArea
import com.evvelin.xcertplay.airplay.AirPlayViewArea
import com.evvelin.xcertplay.airplay.CarPlayDisplayScale
import com.evvelin.xcertplay.airplay.SafeAreaRect
import kotlin.math.min
import kotlin.math.sign

internal class CarPlayViewAreas private constructor(
    private val activitySizes: List<Pair<Int, Int>>,
    val areas: List<AirPlayViewArea>,
) {
    /**
     * This is a maximum per dimension, so the envelope may match no single area; for example,
     * 1920x720 and 1280x1080 give 1920x1080.
     */
    val widthPixels = areas.maxOf { it.widthPixels }
    val heightPixels = areas.maxOf { it.heightPixels }
    val activityWidthPixels = activitySizes.maxOf { it.first }
    val activityHeightPixels = activitySizes.maxOf { it.second }
    val turnsWithScreen = activitySizes.any { it.first > it.second } &&
        activitySizes.any { it.first < it.second }
    /**
     * This is set only by split-screen calls to indexFor. Non-split calls leave the last value in
     * place.
     */
    var splitScreenRatio: Double? = null
        private set

    val size: Int get() = areas.size

    fun activitySize(index: Int) = activitySizes[index]

    /**
     * Returns the index of the activity size matching [width] x [height], or null.
     * In split screen, also records the ratio of the window to the activity envelope.
     */
    fun indexFor(
        width: Int,
        height: Int,
        splitScreen: Boolean = false,
        portrait: Boolean = height > width,
    ): Int? {
        // Portrait compares against the envelope's short side as width; for example, a 1920x1080
        // envelope and a 540x1080 window give min(0.5, 1.0) = 0.5. Landscape 1920x540 gives
        // min(1.0, 0.5) = 0.5.
        if (splitScreen) {
            val shortSide = min(activityWidthPixels, activityHeightPixels)
            val referenceWidth = if (portrait) shortSide else activityWidthPixels
            val referenceHeight = if (portrait) activityHeightPixels else shortSide
            splitScreenRatio = min(
                width.toDouble() / referenceWidth,
                height.toDouble() / referenceHeight,
            )
        }
        // The match must be exact and keep its orientation, so a swapped size returns null.
        val index = activitySizes.indexOf(width to height)
        return index.takeIf { it >= 0 }
    }

    /**
     * This checks against the envelope, not against any one stored size.
     */
    fun contains(width: Int, height: Int) =
        width <= activityWidthPixels && height <= activityHeightPixels

    override fun toString() =
        activitySizes.mapIndexed { index, (activityWidth, activityHeight) ->
            areas[index].let { "$index:${activityWidth}x$activityHeight->${it.widthPixels}x${it.heightPixels}" }
        }.joinToString(prefix = "[", postfix = "] envelope=${widthPixels}x$heightPixels")

    internal companion object {
        fun build(
            currentWidth: Int,
            currentHeight: Int,
            savedSizes: List<Pair<Int, Int>>,
            scaleTenths: Int,
            safeArea: (Int, Int) -> SafeAreaRect,
        ): CarPlayViewAreas {
            require(currentWidth > 0 && currentHeight > 0) { "Activity dimensions must be positive" }
            // The result is 1 for landscape, -1 for portrait and 0 for square.
            val orientation = currentWidth.compareTo(currentHeight).sign
            val sizes = buildList {
                // The current size goes first, so it always lands at index 0. Sizes that are not
                // positive are skipped.
                listOf(currentWidth to currentHeight).plus(savedSizes).forEach { (width, height) ->
                    if (width > 0 && height > 0) {
                        // Sizes that match the orientation are kept as given, and opposite ones
                        // are swapped to match. When the current size is non-square, square saved
                        // sizes add nothing; when it is square, only square sizes are added.
                        if ((width - height).sign == orientation) {
                            add(width to height)
                        }
                        if ((height - width).sign == orientation) {
                            add(height to width)
                        }
                    }
                }
            }.distinct()
            return CarPlayViewAreas(
                activitySizes = sizes,
                areas = sizes.map { (width, height) ->
                    val base = AirPlayDisplayConfig(width, height)
                    val configured = CarPlayDisplayScale.apply(base, scaleTenths)
                    // The safe area is requested in activity pixels, then converted against both
                    // the activity size and the scaled surface size.
                    val safe = safeArea(width, height)
                    AirPlayViewArea(
                        widthPixels = configured.widthPixels,
                        heightPixels = configured.heightPixels,
                        safeArea = AirPlaySafeArea.toInsets(
                            safeArea = safe,
                            activityWidth = width,
                            activityHeight = height,
                            surfaceWidth = configured.widthPixels,
                            surfaceHeight = configured.heightPixels,
                        ),
                    )
                },
            )
        }
    }
}
