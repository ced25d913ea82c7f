/*
 * The START of the app on this machine: a Robolectric launcher (Android can't run here) that
 * builds CarPlayHostActivity as Android would, plugs in the stand-in iPhone, lets the session run,
 * then prints the timeline, the session log and what the iPhone received, and saves a screenshot
 * under target/start/. README's start command runs it; -Dstart.* properties pick the scenario.
 */
package com.evvelin.xcertplay.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlayWebDisplayConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [StandInUsb.ConnectionShadow::class, StandInUsb.RequestShadow::class, StandInPlatform.GroupFormingWifiP2pManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCarPlay {
    private fun flag(name: String) = System.getProperty("start.$name")?.let { it.isEmpty() || it.toBoolean() } ?: false

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val port = ServerSocket(0).use { it.localPort }
        StandInPlatform.prepare(app)
        AirPlayPersistence.save(app, AirPlayPersistence.load(app).copy(
            wireless = flag("wireless"),
            debugLogs = true,
            airPlayPort = port,
            webDisplay = CarPlayWebDisplayConfig(enabled = flag("web")),
        ))
        val phone = StandInIphone(airPlayPort = port, rejectIdentification = flag("reject"), clusterScreen = flag("cluster"))
        if (flag("wireless")) StandInPlatform.pairOverBluetooth(app, phone) else StandInUsb.plugIn(app, phone)
        val activity = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup().get()
        runFor(System.getProperty("start.seconds")?.toLongOrNull() ?: 6L)
        report(activity, phone, "home")
        if (flag("reject")) {
            println("== Retry")
            activity.reconnectManually()
            runFor(3)
            report(activity, phone, "retry")
        }
        activity.finish()
    }

    private fun runFor(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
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
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }
}
