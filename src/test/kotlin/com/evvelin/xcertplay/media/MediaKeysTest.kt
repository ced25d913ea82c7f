package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.standin.StandInRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaKeysTest {
    @Test
    fun mediaKeysReachThePhoneAndItsNowPlayingShowsInTheSession() {
        CarPlayMediaSessionBridge.publish(CarPlayMediaSessionBridge.State())
        val run = StandInRun()
        run.start()
        assertTrue(run.runUntil(20.0) { "AuthenticationResponse verified" in run.phone.received })
        val service = Robolectric.buildService(CarPlayMediaSessionService::class.java).create()
        val player = service.get().sessions.first().player
        run.runUntil(0.5)
        assertEquals("Stand-in Song", player.mediaMetadata.title.toString())
        assertEquals("Stand-in Artist", player.mediaMetadata.artist.toString())
        assertTrue(player.playWhenReady)
        // Artwork arrives after the metadata, so the test waits for it separately.
        run.runUntil(5.0) { player.mediaMetadata.artworkData != null }
        assertEquals(115, player.mediaMetadata.artworkData?.size)
        assertTrue("Artwork 115 bytes delivered" in run.phone.received)
        player.pause()
        player.play()
        player.seekToNext()
        player.seekToPrevious()
        run.runUntil(5.0) { run.phone.hidReports.size >= 8 }
        assertTrue("StartHID" in run.phone.received)
        // Pause, play, next and previous each send a press byte (0x02, 0x01, 0x04, 0x08) followed
        // by a zero release, in call order.
        assertEquals(listOf(0x02, 0, 0x01, 0, 0x04, 0, 0x08, 0), run.phone.hidReports.toList())
        service.destroy()
        // The service and the run are shut down before a last short run.
        run.controller.pause().stop().destroy()
        run.runUntil(0.5)
    }
}
