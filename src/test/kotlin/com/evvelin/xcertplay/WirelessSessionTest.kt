/*
 * Runs one wireless session with vehicle data and checks the phases, the link states, the Wi-Fi
 * credentials sent to the phone and the Wi-Fi locks. The credentials are recomputed from the
 * certificate of the MFi coprocessor that the activity's settings name, so the test knows the
 * exact SSID and passphrase the phone must get. Teardown ends any remaining session and clears the
 * car property table.
 */
package com.evvelin.xcertplay

import android.net.wifi.WifiManager
import com.evvelin.xcertplay.HandshakeTimeline.LinkKind
import com.evvelin.xcertplay.HandshakeTimeline.LinkState
import com.evvelin.xcertplay.HandshakeTimeline.PhaseKind
import com.evvelin.xcertplay.HandshakeTimeline.State
import com.evvelin.xcertplay.network.mfiCertificateWifiP2pCredentials
import com.evvelin.xcertplay.orchestration.MfiCoprocessor
import com.evvelin.xcertplay.standin.CarPropertyTable
import com.evvelin.xcertplay.standin.StandInRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wireless CarPlay over the Wi-Fi Direct group, Bluetooth iAP2 and the AirPlay tunnel. */
@RunWith(RobolectricTestRunner::class)
class WirelessSessionTest {
    private var run: StandInRun? = null

    @After
    fun stop() {
        endSession(run)
        CarPropertyTable.clear()
    }

    @Test
    fun wirelessIphoneJoinsTheHotspotAndMovesIap2IntoTheTunnel() {
        val run = StandInRun(wireless = true, vehicle = true).also { this.run = it }
        // The phone asks again for vehicle status once iAP2 runs in the tunnel; the answer comes back there.
        connectSession(run) { run.phone.received.dropWhile { it != "iAP2 tunnel open" }.any { it.startsWith("VehicleStatusUpdate") } }
        val timeline = run.activity.timeline!!
        assertEquals(
            listOf(PhaseKind.HOTSPOT, PhaseKind.BLUETOOTH, PhaseKind.IAP2, PhaseKind.MFI, PhaseKind.NETWORK, PhaseKind.SESSION, PhaseKind.STREAMS, PhaseKind.HANDOFF),
            timeline.phases.map { it.kind },
        )
        assertTrue(timeline.phases.toString(), timeline.phases.all { it.state == State.DONE })
        val links = timeline.links.associate { it.kind to it.state }
        assertEquals(LinkState.UP, links[LinkKind.WIFI])
        // The Bluetooth RFCOMM link is released once iAP2 runs in the tunnel, while Wi-Fi and the
        // tunnel stay up.
        assertEquals(LinkState.RELEASED, links[LinkKind.RFCOMM])
        assertEquals(LinkState.UP, links[LinkKind.TUNNEL])
        val wifi = mfiCertificateWifiP2pCredentials(MfiCoprocessor.open(run.activity.settings.mfiTarget).certificate())
        assertTrue(run.phone.received.toString(), "WiFiConfiguration ssid=${wifi.ssid} passphrase=${wifi.passphrase} channel=36" in run.phone.received)
        val wifiManager = shadowOf(run.app.getSystemService(WifiManager::class.java))
        // The session holds two Wi-Fi locks while it runs, and ending it must release both.
        assertEquals(2, wifiManager.activeLockCount)
        // Cleared first so that the @After hook does not end this session a second time.
        this.run = null
        endSession(run)
        assertEquals(0, wifiManager.activeLockCount)
    }
}
