/*
 * Runs wired sessions from the app's start and checks the handshake timeline, media, touch,
 * diagnostics and a rejected identification. Three helpers are shared with other session tests:
 * connectSession clears the session log, starts the run and waits for its timeline to complete;
 * endSession tears the activity down and gives Compose time to finish; and measureScreen lays out
 * Compose content that Robolectric never draws. Each test stores its run in a field so that the
 * @After hook can end it even when an assertion fails. One test builds a controller on its own to
 * feed it a message directly.
 */
package com.evvelin.xcertplay

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import com.evvelin.xcertplay.HandshakeTimeline.PhaseKind
import com.evvelin.xcertplay.HandshakeTimeline.State
import com.evvelin.xcertplay.airplay.SafeAreaRect
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.standin.StandInRun
import com.evvelin.xcertplay.transport.Iap2IdentificationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Starts [run] with an empty session log and waits until its timeline completes and [more] holds. */
internal fun connectSession(run: StandInRun, more: () -> Boolean = { true }) = run.apply {
    // Cleared first so the failure message below lists only this run's lines.
    CarPlayBackgroundSession.log.clear()
    start()
    // Done once the timeline has a completion time and more holds, within runUntil's limit of
    // 20.0.
    assertTrue(CarPlayBackgroundSession.log.snapshot().lines.joinToString("\n") { it.text },
        runUntil(20.0) { activity.timeline?.completedAtMillis != 0L && more() })
}

/** Destroys the activity (stopping its session), then lets Compose run what it posted, or its dispatcher stays stuck for later tests. */
internal fun endSession(run: StandInRun?) {
    run?.controller?.pause()?.stop()?.destroy()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}

/** Compose measures changed content when its view draws, which Robolectric never does; its test hook does it here. */
internal fun measureScreen(run: StandInRun) {
    // Depth-first search for the first view that Compose exposes for tests.
    fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    find(run.activity.window.decorView)?.measureAndLayoutForTest()
}

/** Wired CarPlay, touch on the video surface and diagnostics, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class WiredSessionTest {
    private var run: StandInRun? = null

    @After
    fun stop() = endSession(run)

    @Test
    fun wiredIphoneGetsScreenAudioAndMicrophone() {
        val played = AtomicInteger()
        // Counts the bytes written to any audio track, so a nonzero total shows that audio was
        // played.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        val run = StandInRun().also { this.run = it }
        // Also waits for audio output and for microphone packets from the phone.
        connectSession(run) { played.get() > 0 && run.phone.microphonePackets.get() > 0 }
        val timeline = run.activity.timeline!!
        assertEquals(
            listOf(PhaseKind.USB, PhaseKind.USB_DATA, PhaseKind.IAP2, PhaseKind.MFI, PhaseKind.SESSION, PhaseKind.STREAMS),
            timeline.phases.map { it.kind },
        )
        assertTrue(timeline.phases.toString(), timeline.phases.all { it.state == State.DONE })
        assertTrue(run.phone.received.toString(), "AuthenticationResponse verified" in run.phone.received)
        assertNotNull(timeline.videoStart)
        assertTrue(110 in CarPlayBackgroundSession.snapshot()!!.activeScreenStreamTypes)
    }

    @Test
    fun touchOnTheVideoSurfaceReachesThePhone() {
        val run = connectSession(StandInRun().also { this.run = it })
        fun find(view: View): SurfaceView? = view as? SurfaceView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Measures again on each round until the surface has a height, since the touch coordinates
        // below depend on its size.
        assertTrue(run.runUntil(5.0) { measureScreen(run); (find(run.activity.window.decorView)?.height ?: 0) > 0 })
        val surface = find(run.activity.window.decorView)!!
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up at half the width and a quarter of the height, which the phone sees as
            // 0.50,0.25.
            surface.dispatchTouchEvent(MotionEvent.obtain(time, time, action, surface.width / 2f, surface.height / 4f, 0))
        }
        assertTrue(run.runUntil(5.0) { run.phone.contacts.size == 2 })
        assertEquals(listOf("0:down@0.50,0.25 1:up@0.00,0.00", "0:up@0.50,0.25 1:up@0.00,0.00"), run.phone.contacts)
    }

    @Test
    fun diagnosticsKeepDebugLinesLogFramesCaptureAudioAndReportMetrics() {
        val run = StandInRun { it.copy(videoFrameLogs = true, audioPacketCapture = true, mediaMetrics = true) }.also { this.run = it }
        val capture = File(run.app.filesDir, "audio-capture-100.rtp")
        val log = CarPlayBackgroundSession.log
        // Also waits for captured audio and for a media metrics line.
        connectSession(run) { capture.length() > 0 && log.snapshot().lines.any { it.text.startsWith("media: ") } }
        val texts = log.snapshot().lines.map { it.text }
        assertTrue(texts.toString(), texts.any { it.startsWith("trace video 110 H264 ") })
        // The metrics line must report video in and audio counts that each start with a nonzero
        // digit.
        assertTrue(texts.toString(), texts.any { Regex("media: video in [1-9].*audio [1-9]").containsMatchIn(it) })
        assertTrue("iap2 rx StartIdentification 0 bytes" in texts)
        // The DBG text appears only after the screen is measured, so each round measures first.
        assertTrue(run.runUntil(5.0) { measureScreen(run); "DBG" in Screen(run.activity).texts() })
        // Each captured packet: u16 length, then the RTP packet (version 2).
        assertEquals(0x80.toByte(), capture.readBytes()[2])
    }

    @Test
    fun aPhoneMessageBeforeIdentificationIsUnexpected() {
        // Built without starting a session, so no identification is under way when the message
        // arrives.
        val controller = CarPlayController(RuntimeEnvironment.getApplication(), CarPlaySettings(), SessionLog(), HandshakeTimeline(), { 960 to 540 }, { w, h -> SafeAreaRect(0, 0, w, h) }, {})
        // The message id 0x42 is reported padded to four hex digits.
        val error = assertThrows(Iap2IdentificationException.UnexpectedMessage::class.java) { controller.onIap2Incoming(Iap2Frame(0x42)) }
        assertEquals("Unexpected iAP2 identification message 0x0042", error.message)
    }

    @Test
    fun rejectedIdentificationFailsAndRetryStartsAFreshAttempt() {
        val run = StandInRun(reject = true).also { this.run = it }
        val activity = run.start()
        assertTrue(run.runUntil(20.0) { activity.timeline?.failure != null })
        val failed = activity.timeline!!
        assertEquals("iAP2 identification rejected", failed.failure!!.title)
        assertTrue(failed.failure!!.detail, failed.failure!!.detail!!.contains("[0x0015, 0x0016]"))
        measureScreen(run)
        // Retry builds a new timeline that keeps the old failure's summary; the phone rejects
        // again, so the new attempt fails too.
        Screen(activity).click("Retry")
        val retry = activity.timeline!!
        assertTrue(retry !== failed)
        assertEquals(failed.failureSummary(), retry.previousFailure)
        assertTrue(run.runUntil(20.0) { retry.failure != null })
        // One identification per attempt, two in all.
        assertEquals(2, run.phone.identifications)
    }
}
