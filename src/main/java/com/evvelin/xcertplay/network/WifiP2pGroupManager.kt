/*
 * Creates a Wi-Fi Direct group with the head unit as owner and reports its SSID, passphrase,
 * channel and band. start derives the credentials from the certificate and waits for createGroup
 * to be accepted. It then polls group info until the group exists, and one deadline bounds both
 * waits. The stored channel is what close uses to remove the group.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import java.io.IOException
import java.util.concurrent.CompletableFuture

/**
 * Runs an autonomous Wi-Fi Direct group with the head unit as owner. Its SSID and passphrase come
 * from the MFi certificate, so the phone meets the same network every time.
 */
class WifiP2pGroupManager(
    context: Context,
    private val certificate: ByteArray,
    private val log: (String) -> Unit,
) : WirelessHotspotManager {
    private val appContext = context.applicationContext
    private val manager: WifiP2pManager? = appContext.getSystemService(WifiP2pManager::class.java)

    @Volatile
    private var channel: WifiP2pManager.Channel? = null

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        // Each awaitUntil gets only the time left, so a poll that starts after the deadline times
        // out at once.
        val deadline = deadlineAfter(timeoutMillis)
        val timeoutMessage = "Wi-Fi Direct group did not start within $timeoutMillis ms"
        val p2p = manager ?: throw IOException("Wi-Fi Direct is not available")
        val credentials = mfiCertificateWifiP2pCredentials(certificate)
        val channel: WifiP2pManager.Channel = p2p.initialize(appContext, Looper.getMainLooper(), null)
            ?: throw IOException("Wi-Fi Direct is not available")
        // Stored before createGroup, so close can remove a group even if start later times out.
        this.channel = channel
        val config = WifiP2pConfig.Builder()
            .setNetworkName(credentials.ssid)
            .setPassphrase(credentials.passphrase)
            .build()
        val created = CompletableFuture<Unit>()
        p2p.createGroup(
            channel,
            config,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    created.complete(Unit)
                }

                override fun onFailure(reason: Int) {
                    created.completeExceptionally(
                        IOException("Wi-Fi Direct group creation failed: reason $reason")
                    )
                }
            },
        )
        created.awaitUntil(deadline, timeoutMessage)

        // createGroup succeeds once the request is taken; the group forms a moment later.
        var group: WifiP2pGroup? = null
        while (group == null) {
            val info = CompletableFuture<WifiP2pGroup?>()
            // Android hands back null while the group is still forming; the loop then sleeps 200
            // ms and asks again.
            p2p.requestGroupInfo(channel) { info.complete(it) }
            group = info.awaitUntil(deadline, timeoutMessage)
            if (group == null) {
                Thread.sleep(GROUP_INFO_POLL_MILLIS)
            }
        }
        val frequency = group.frequency
        log("Wi-Fi Direct group ${credentials.ssid} started at $frequency MHz")
        return WirelessHotspotInfo(
            ssid = credentials.ssid,
            passphrase = credentials.passphrase,
            channel = wifiFrequencyMhzToChannel(frequency) ?: 0,
            band = wifiFrequencyBand(frequency),
        )
    }

    override fun close() {
        // Clearing the field first makes a second close return here; the result of removeGroup is
        // not awaited.
        val channel = channel ?: return
        this.channel = null
        manager?.removeGroup(channel, null)
        log("Wi-Fi Direct group removed")
    }

    private companion object {
        const val GROUP_INFO_POLL_MILLIS = 200L
    }
}
