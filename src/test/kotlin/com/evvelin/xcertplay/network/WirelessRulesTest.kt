/*
 * Robolectric tests of wireless setup. Bonded Bluetooth devices are ordered connected first, then
 * by address. A manual hotspot takes its channel from the joined network when that network has the
 * configured SSID, and otherwise from a scan result. Starting a hotspot fails with an IOException
 * when no SSID is set or when Wi-Fi Direct refuses the group.
 */
package com.evvelin.xcertplay.network

import android.bluetooth.BluetoothManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.evvelin.xcertplay.orchestration.ConnectedFirstComparator
import com.evvelin.xcertplay.orchestration.ThenByAddressComparator
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class WirelessRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passphrase "secret" shows up in the returned info, and the status callback is ignored.
     */
    private fun manager(mode: WirelessHotspotMode, ssid: String = "") =
        wirelessHotspotManager(app, mode, byteArrayOf(1), ssid, "secret") {}

    @Test
    fun bondedDevicesGoConnectedFirstThenByAddress() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val devices = listOf("00:00:00:00:00:0C", "00:00:00:00:00:0B", "00:00:00:00:00:0D", "00:00:00:00:00:0A").map(adapter::getRemoteDevice)
        val sorted = devices.sortedWith(ThenByAddressComparator(ConnectedFirstComparator(setOf("00:00:00:00:00:0D", "00:00:00:00:00:0B"))))
        // Connected 0B and 0D come first in address order, then the others, also by address.
        assertEquals(listOf("0B", "0D", "0A", "0C"), sorted.map { it.address.takeLast(2) })
    }

    @Test
    fun manualHotspotTakesTheChannelOfTheJoinedNetworkElseOfTheScan() {
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // The joined network has a different SSID on 5180 MHz, while the scan sees "Car" on 2437
        // MHz.
        val joined = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Other"); shadowOf(it).setFrequency(5180) }
        wifi.setConnectionInfo(joined)
        wifi.setScanResults(listOf(ShadowScanResult.newInstance("Car", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2437)))
        // The joined SSID does not match, so the scan is used: 2437 MHz gives channel 6 in band 1.
        assertEquals(WirelessHotspotInfo("Car", "secret", 6, 1), manager(WirelessHotspotMode.MANUAL, "Car").start(1_000))
        shadowOf(joined).setSSID("Car")
        // Now the joined network is "Car", and its 5180 MHz gives channel 36 in band 2.
        assertEquals(WirelessHotspotInfo("Car", "secret", 36, 2), manager(WirelessHotspotMode.MANUAL, "Car").start(1_000))
    }

    @Test
    fun hotspotsFailWithoutAnSsidOrWhenTheGroupIsRefused() {
        // Manual mode with an empty SSID cannot start.
        assertThrows(IOException::class.java) { manager(WirelessHotspotMode.MANUAL).start(1_000) }
        // The next Wi-Fi Direct action fails with BUSY, whose code 2 appears in the error message.
        shadowOf(app.getSystemService(WifiP2pManager::class.java)).setNextActionFailure(WifiP2pManager.BUSY)
        // Wi-Fi Direct answers on the main looper, so the group starts elsewhere as the session thread does.
        val started = CompletableFuture.supplyAsync { runCatching { manager(WirelessHotspotMode.WIFI_P2P).start(5_000) } }
        // The main looper is idled in 10 ms steps so the Wi-Fi Direct callbacks run while the
        // start waits on another thread.
        while (!started.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertEquals("Wi-Fi Direct group creation failed: reason 2", started.get().exceptionOrNull()?.message)
    }
}
