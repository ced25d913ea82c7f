package com.evvelin.xcertplay

import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.standin.StandInPlatform
import com.evvelin.xcertplay.standin.StandInRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun StandInRun.locations() = phone.received.count { it.startsWith("Location") }

    /** Ends the session and leaves the main looper idle, so no Compose dispatch is dropped for the next test. */
    private fun StandInRun.stop() {
        controller.pause().stop().destroy()
        runUntil(0.5)
    }

    @Test
    fun diagnosticAudioAndLocationSwitchesActOnTheRunningSessionAndSurviveARestart() {
        val run = StandInRun(vehicle = true)
        val activity = run.start()
        // Matching handshake timelines mean the background session belongs to this activity.
        assertTrue(run.runUntil(20.0) { run.locations() > 0 && CarPlayBackgroundSession.snapshot()?.handshakeTimeline === activity.timeline })
        val session = CarPlayBackgroundSession.snapshot()!!
        Screen(activity).run {
            click("Open settings")
            // Each click toggles one switch; the asserts below show where each one ended.
            listOf("Location reporting", "Debug logs", "Video frame logs", "Audio focus", "Audio packet capture", "Media metrics").forEach(::click)
        }
        val log = CarPlayBackgroundSession.log
        assertFalse(log.debugLogs)
        assertTrue(log.videoFrameLogs)
        assertEquals(false, field(CarPlayBackgroundSession.audioFocus(activity), "enabled"))
        assertTrue(session.controller.audioPacketCapture)
        assertNotNull(field(session.sink, "mediaMetricsMonitor"))
        val sent = run.locations()
        run.runUntil(3.0)
        // With location reporting off, no further Location message arrives within 3 seconds.
        assertEquals(sent, run.locations())

        run.controller.pause().stop().destroy()
        // Undo the live effects, so the restart shows that it applies the saved values.
        log.debugLogs = true
        log.videoFrameLogs = false
        CarPlayBackgroundSession.audioFocus(activity).setEnabled(true)
        // A new activity reads the saved settings, so its six switches must match what was
        // clicked.
        val restarted = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        assertEquals(activity.settings, restarted.get().settings)
        with(restarted.get().settings) { assertEquals(listOf(false, false, true, false, true, true), listOf(locationReporting, debugLogs, videoFrameLogs, audioFocusEnabled, audioPacketCapture, mediaMetrics)) }
        // After the reset above, these flags hold the saved values again only because the
        // restarted activity applied them.
        assertFalse(log.debugLogs)
        assertTrue(log.videoFrameLogs)
        assertEquals(false, field(CarPlayBackgroundSession.audioFocus(activity), "enabled"))
        restarted.pause().stop().destroy()
        run.runUntil(0.5)
    }

    @Test
    fun connectionAndVideoPicksActOnTheNextSession() {
        val run = StandInRun()
        val activity = run.start()
        assertTrue(run.runUntil(20.0) { run.phone.advertised.isNotEmpty() })
        assertEquals(listOf("h264"), run.phone.advertised["videoCodecs"])
        assertTrue("AuthenticationCertificate CN=Stand-in MFi MFi 3.0" in run.phone.received)
        // The default mapping comes from a resource, so the sink check after the click expects its
        // opposite.
        val mapping = activity.resources.getBoolean(R.bool.config_advanced_audio_channel_mapping)
        assertEquals(mapping, activity.settings.advancedAudioChannelMapping)
        val first = activity.timeline
        StandInPlatform.pairOverBluetooth(run.app, run.phone)
        Screen(activity).run {
            click("Open settings")
            listOf("HEVC video", "HEVC software decoder", "Advanced audio channel mapping", "MFi 2.0C", "Hotspot set up by hand").forEach(::click)
            // What the SSID and passphrase fields of a hand-made hotspot do.
            activity.updateSettings { it.copy(manualHotspotSsid = "Car", manualHotspotPassphrase = "secret123") }
            click("Wireless CarPlay")
        }
        // After these picks the activity holds a fresh timeline; the wait below ties the HEVC
        // offer to that new session.
        assertNotSame(first, activity.timeline)
        assertTrue(run.runUntil(30.0) {
            run.phone.advertised["videoCodecs"] == listOf("h264", "hevc") && CarPlayBackgroundSession.snapshot()?.handshakeTimeline === activity.timeline
        })
        assertTrue(run.phone.wireless)
        assertTrue("AuthenticationCertificate CN=Stand-in MFi MFi 2.0C" in run.phone.received)
        assertTrue("WiFiConfiguration ssid=Car passphrase=secret123 channel=0" in run.phone.received)
        val sink = CarPlayBackgroundSession.snapshot()!!.sink
        assertEquals(listOf(true, !mapping), listOf(field(sink, "preferSoftwareHevcDecoder"), field(sink, "advancedAudioChannelMapping")))
        // The in-memory settings equal what was persisted.
        assertEquals(activity.settings, AirPlayPersistence.load(run.app))
        run.stop()
    }

    @Test
    fun mediaMetricsSwitchedOnWhileWaitingForThePhoneMeasureItsSession() {
        val run = StandInRun()
        // The phone stays unplugged, so the switch is flipped while the activity waits for it.
        val activity = run.start(plugIn = false)
        Screen(activity).run {
            click("Open settings")
            click("Media metrics")
        }
        run.plugIn()
        assertTrue(run.runUntil(20.0) { CarPlayBackgroundSession.snapshot()?.handshakeTimeline === activity.timeline })
        // The session that starts after plug-in carries a media metrics monitor.
        assertNotNull(field(CarPlayBackgroundSession.snapshot()!!.sink, "mediaMetricsMonitor"))
        run.stop()
    }
}
