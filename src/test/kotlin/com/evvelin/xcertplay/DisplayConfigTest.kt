package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlayInsets
import com.evvelin.xcertplay.airplay.AirPlaySafeArea
import com.evvelin.xcertplay.airplay.AirPlayViewArea
import com.evvelin.xcertplay.airplay.CarPlayDisplayScale
import com.evvelin.xcertplay.airplay.SafeAreaRect
import com.evvelin.xcertplay.standin.StandInRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DisplayConfigTest {
    /** The display the session offers covers the activity, its saved rotation and the display scale. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    fun sessionAdvertisesViewAreasForActivitySavedSizesAndScale() {
        // displayScaleTenths 15 divides each size by 1.5: 960x540 gives 640x360, and 1280x720
        // gives 853.3, advertised as 854 by 480.
        val run = StandInRun { it.copy(savedSizes = listOf(720 to 1280), displayScaleTenths = 15) }
        run.start()
        assertTrue(run.runUntil(20.0) { run.phone.advertised.isNotEmpty() })
        // 960x540 and the saved portrait 720x1280 turned to landscape, each 1.5 times smaller and even.
        assertEquals(
            mapOf(
                "widthPixels" to 854, "heightPixels" to 480, "initialViewArea" to 0, "safeArea" to null,
                "viewAreas" to listOf(640 to 360, 854 to 480).map { (w, h) -> mapOf("widthPixels" to w, "heightPixels" to h, "safeArea" to null) },
            ),
            (run.phone.advertised["display"] as Map<*, *>) - "uuid",
        )
        // The activity's own size is remembered for later sessions.
        assertEquals(listOf(720 to 1280, 960 to 540), AirPlayPersistence.load(run.app).savedSizes)
        run.controller.pause().stop().destroy()
        run.runUntil(0.5) // lets the main thread settle, or the next test's Compose may never recompose
    }

    @Test
    fun viewAreasFlipSavedSizesToTheCurrentOrientation() {
        // Scale 20 halves each size: 1920x1080 becomes 960x540, and 720x1280, flipped, becomes
        // 640x360. The duplicate activity size, the square 1000x1000 and 0x5 add no area. The 100
        // px left safe edge becomes a 50 px inset.
        val areas = CarPlayViewAreas.build(1920, 1080, listOf(720 to 1280, 1920 to 1080, 1000 to 1000, 0 to 5), 20) { w, h ->
            SafeAreaRect(100, 0, w, h)
        }
        assertEquals(
            listOf(AirPlayViewArea(960, 540, AirPlayInsets(50, 0, 0, 0)), AirPlayViewArea(640, 360, AirPlayInsets(50, 0, 0, 0))),
            areas.areas,
        )
        assertEquals(960 to 540, areas.widthPixels to areas.heightPixels)
        // indexFor takes activity pixels, so 1280x720 at scale 2 is the 640x360 area; one pixel
        // short matches none.
        assertEquals(1, areas.indexFor(1280, 720))
        assertNull(areas.indexFor(1280, 719))
        assertTrue(areas.contains(1920, 720) && !areas.contains(1921, 720))
        // A square activity keeps only square sizes.
        assertEquals(1, CarPlayViewAreas.build(800, 800, listOf(1280 to 720), 10) { w, h -> SafeAreaRect(0, 0, w, h) }.size)
    }

    @Test
    fun splitScreenRatioIsMeasuredAgainstTheEnvelope() {
        val areas = CarPlayViewAreas.build(1920, 1080, emptyList(), 10) { w, h -> SafeAreaRect(0, 0, w, h) }
        // A portrait half is measured against the 1080x1080 square, a landscape half against the full width.
        assertNull(areas.indexFor(540, 1080, splitScreen = true))
        assertEquals(0.5, areas.splitScreenRatio!!, 1e-9)
        areas.indexFor(1920, 360, splitScreen = true)
        assertEquals(1.0 / 3, areas.splitScreenRatio!!, 1e-9)
    }

    @Test
    fun displayScaleKeepsSizesEvenAndPositive() {
        val base = AirPlayDisplayConfig(1280, 720)
        assertSame(base, CarPlayDisplayScale.apply(base, 10))
        assertEquals(854 to 480, CarPlayDisplayScale.apply(base, 15).let { it.widthPixels to it.heightPixels })
        // 3x3 at scale 4 would shrink below one pixel, yet it comes out as 2x2.
        assertEquals(2 to 2, CarPlayDisplayScale.apply(AirPlayDisplayConfig(3, 3), 40).let { it.widthPixels to it.heightPixels })
        assertTrue(runCatching { CarPlayDisplayScale.apply(base, 0) }.isFailure)
    }

    @Test
    fun safeAreaMapsOntoTheSurfaceAndClampsToTheActivity() {
        // Each edge is halved onto the 960x540 surface: left 100 becomes 50, top 50 becomes 25,
        // right 1920 - 1820 = 100 becomes 50, and bottom stays 0.
        assertEquals(AirPlayInsets(50, 25, 50, 0), AirPlaySafeArea.toInsets(SafeAreaRect(100, 50, 1820, 1080), 1920, 1080, 960, 540))
        assertNull(AirPlaySafeArea.toInsets(SafeAreaRect(-10, 0, 2000, 1200), 1920, 1080, 960, 540))
    }

    @Test
    fun webDisplayOverridesTheDisplayWithSquarePixels() {
        val display = AirPlayDisplayConfig(1920, 1080, 200, 150, AirPlayInsets(1, 2, 3, 4), viewAreas = listOf(AirPlayViewArea(1920, 1080)), initialViewArea = 1)
        assertSame(display, CarPlayWebDisplayConfig().override(display))
        // When enabled, the size becomes 1280x720 and the height in mm is recomputed for square
        // pixels: 200 * 720 / 1280 = 112.5, given as 113. The insets and view areas fall away.
        assertEquals(AirPlayDisplayConfig(1280, 720, 200, 113), CarPlayWebDisplayConfig(enabled = true).override(display))
        for ((w, h) in listOf(1281 to 720, 3842 to 720, 1280 to 238)) {
            // Each of these sizes is rejected when the config is built.
            assertTrue("$w x $h", runCatching { CarPlayWebDisplayConfig(true, w, h) }.isFailure)
        }
    }
}
