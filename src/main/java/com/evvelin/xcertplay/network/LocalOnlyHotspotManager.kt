/*
 * Starts Android's local-only hotspot and reports the network Android chose for it. start
 * registers a callback and blocks on a future until a reservation, a failure or the deadline
 * arrives. It keeps the reservation, then reads SSID, passphrase, channel and band from whichever
 * configuration form the running Android release offers. close releases the kept reservation,
 * which is the only state shared between the two calls.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import java.io.IOException
import java.util.concurrent.CompletableFuture

/** Android's local-only hotspot; Android picks the SSID and passphrase, close releases it. */
class LocalOnlyHotspotManager(
    context: Context,
    private val log: (String) -> Unit,
) : WirelessHotspotManager {
    /**
     * Null when Wi-Fi is missing; start then throws IOException before asking for a hotspot.
     */
    private val wifiManager: WifiManager? =
        context.applicationContext.getSystemService(WifiManager::class.java)

    /**
     * Volatile so that close on another thread sees what start stored.
     */
    @Volatile
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        val manager = wifiManager ?: throw IOException("Wi-Fi is not available")
        val started = CompletableFuture<WifiManager.LocalOnlyHotspotReservation>()
        // With a null handler Android runs the callbacks on the main thread, so start must not be
        // called there, or onStarted waits until the timeout.
        manager.startLocalOnlyHotspot(
            object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    // A reservation that arrives after start gave up is released at once.
                    if (!started.complete(reservation)) {
                        reservation.close()
                    }
                }

                override fun onFailed(reason: Int) {
                    started.completeExceptionally(IOException("Local-only hotspot failed: reason $reason"))
                }
            },
            null,
        )
        val reservation = started.awaitUntil(
            deadlineAfter(timeoutMillis),
            "Local-only hotspot did not start within $timeoutMillis ms",
        )
        // Kept before the configuration is read, so close still releases it if that read throws.
        this.reservation = reservation
        // Android picks the channel itself; it is 0 (and the band null) when it reports none.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val config = reservation.softApConfiguration
            WirelessHotspotInfo(
                ssid = config.ssid.orEmpty(),
                passphrase = config.passphrase.orEmpty(),
                channel = config.channel,
                band = softApBand(config.band),
            )
        } else {
            val config = reservation.wifiConfiguration
            WirelessHotspotInfo(
                ssid = config?.SSID.orEmpty(),
                passphrase = config?.preSharedKey.orEmpty(),
                channel = 0,
                band = null,
            )
        }
        log("Local-only hotspot ${info.ssid} started on channel ${info.channel}")
        return info
    }

    override fun close() {
        reservation?.close()
        // Cleared so that a second close does nothing.
        reservation = null
    }
}
