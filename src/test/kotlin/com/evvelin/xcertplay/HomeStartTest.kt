/*
 * Checks under Robolectric that a newly set up CarPlayHostActivity opens on the home screen,
 * waiting for an iPhone by USB, and that its Open settings button brings up the settings screen.
 */
package com.evvelin.xcertplay

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    @Test
    fun startShowsHomeScreenWaitingForAnIphone() {
        val activity = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup().get()
        val screen = Screen(activity)
        val texts = screen.texts()
        // Each assertion's message is the whole text list, so a failure shows what the screen
        // showed.
        assertTrue(texts.toString(), "xcertplay" in texts && "Open settings" in texts)
        assertTrue(texts.toString(), texts.any { it.contains("Connect an iPhone by USB") })
        screen.click("Open settings")
        assertTrue(screen.texts().toString(), "Settings" in screen.texts())
        activity.finish()
    }
}
