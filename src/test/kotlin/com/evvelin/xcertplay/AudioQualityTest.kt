package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.AudioQualityCapabilities
import com.evvelin.xcertplay.standin.StandInRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioQualityTest {
    @After
    fun forgetProbe() = AudioQualityCapabilities.clearCache()

    /** The screen shows the probe; a phone-call rate picked there is what the next session offers. */
    @Test
    fun chosenPhoneRateReachesTheNextSessionsAudioFormats() {
        val run = StandInRun()
        val activity = run.start()
        fun telephony() = (run.phone.advertised["audioFormats"] as? List<*>)?.map { it as Map<*, *> }
            ?.first { it["audioType"] == "telephony" }?.get("audioOutputFormats")?.let { (it as Number).toLong() }
        // Wired phone calls: LPCM mono 8, 16 and 24 kHz (bits 2, 4, 6) under the default 24 kHz limit.
        assertTrue(run.runUntil(20.0) { telephony() == 0x54L })
        activity.openAudioQualitySettings()
        val screen = Screen(activity)
        // Opus mono opens with the head unit's 48 kHz decoder, which unlocks 16, 24 and 48 kHz.
        assertTrue(run.runUntil(10.0) { "16000 Hz, 24000 Hz, 48000 Hz" in screen.texts() })
        screen.click("16000 Hz") // the first route offering 16 kHz is phone calls
        assertEquals(16_000, AirPlayPersistence.load(activity).audioQuality.phone.sampleRate)
        activity.reconnectManually()
        assertTrue(run.runUntil(20.0) { telephony() == 0x14L })
        run.controller.pause().stop().destroy()
        run.runUntil(0.5) // lets the main thread settle, or the next test's Compose may never recompose
    }
}
