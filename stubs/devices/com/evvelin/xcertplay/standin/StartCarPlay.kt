/*
 * The START of the app on this machine: a Robolectric launcher (Android can't run here) that
 * builds CarPlayHostActivity as Android would, plugs in the stand-in iPhone, lets the session run,
 * then prints the timeline, the session log and what the iPhone received, and saves a screenshot
 * under target/start/. README's start command runs it; -Dstart.* properties pick the scenario.
 */
package com.evvelin.xcertplay.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlayWebDisplayConfig
import com.evvelin.xcertplay.Screen
import com.evvelin.xcertplay.measureScreen
import com.evvelin.xcertplay.media.CarPlayMediaSessionService
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCarPlay {
    private fun flag(name: String) = System.getProperty("start.$name")?.let { it.isEmpty() || it.toBoolean() } ?: false

    @Test
    fun run() {
        val run = StandInRun(wireless = flag("wireless"), reject = flag("reject"), vehicle = flag("vehicle"), cluster = flag("cluster")) {
            val mode = System.getProperty("start.hotspot")?.let { name -> WirelessHotspotMode.valueOf(name) }
            it.copy(webDisplay = CarPlayWebDisplayConfig(enabled = flag("web")), hotspotMode = mode ?: it.hotspotMode)
        }
        val activity = run.start(plugIn = false)
        run.runUntil(0.5)
        screenshot(activity, "start")
        if (!run.wireless) run.plugIn()
        run.runUntil(System.getProperty("start.seconds")?.toDoubleOrNull() ?: 6.0)
        if (activity.timeline?.completedAtMillis != 0L) pressMediaKeys(run)
        report(activity, run.phone, "home")
        activity.screen = CarPlayHostActivity.Screen.SETTINGS
        run.runUntil(0.5)
        screenshot(activity, "settings")
        activity.screen = CarPlayHostActivity.Screen.HOME
        if (flag("reject")) {
            println("== Retry")
            measureScreen(run)
            Screen(activity).click("Retry")
            run.runUntil(3.0)
            report(activity, run.phone, "retry")
        }
        activity.finish()
    }

    /** A media controller's play, pause and next, through the app's media session service. */
    private fun pressMediaKeys(run: StandInRun) {
        val service = Robolectric.buildService(CarPlayMediaSessionService::class.java).create().get()
        val player = service.sessions.first().player
        run.runUntil(0.5)
        println("== Media session: ${player.mediaMetadata.title} by ${player.mediaMetadata.artist}, playing=${player.playWhenReady}, artwork ${player.mediaMetadata.artworkData?.size ?: 0} bytes")
        player.play()
        player.pause()
        player.seekToNext()
        run.runUntil(1.0)
    }

    private fun report(activity: CarPlayHostActivity, phone: StandInIphone, name: String) {
        val timeline = activity.timeline
        println("== Timeline")
        timeline?.phases?.forEach { println("phase ${it.kind} ${it.state}") }
        timeline?.links?.forEach { println("link ${it.kind} ${it.state} ${it.label}") }
        timeline?.groups?.forEach { group ->
            println("group ${group.title} [${group.tag}] ${group.state}")
            group.rows.forEach { row ->
                println("  ${row.direction} ${row.name}: ${row.meaning}" + (row.reply?.let { " -> ${it.status} ${it.meaning ?: ""} ${it.latencyMillis} ms" } ?: ""))
            }
        }
        timeline?.failure?.let { println("failure: ${it.title}: ${it.detail}") }
        timeline?.previousFailure?.let { println("previous failure: $it") }
        println("== Session log")
        CarPlayBackgroundSession.log.snapshot().lines.forEach { println(it.text) }
        println("== What the stand-in iPhone received")
        phone.received.forEach(::println)
        println("HID reports: ${phone.hidReports}")
        println("touch reports: ${phone.contacts}")
        println("microphone RTP packets: ${phone.microphonePackets.get()}")
        screenshot(activity, name)
    }

    private fun screenshot(activity: CarPlayHostActivity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }
}
