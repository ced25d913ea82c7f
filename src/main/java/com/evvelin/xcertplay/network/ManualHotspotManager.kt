package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.SoftApConfiguration
import android.net.wifi.SoftApInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.io.IOException
import java.util.concurrent.CompletableFuture

/**
 * A hotspot the user set up by hand, on this head unit or elsewhere. Nothing is started: the SSID
 * and passphrase come from the settings and the channel from what Wi-Fi reports about that SSID.
 */
class ManualHotspotManager(
    context: Context,
    private val ssid: String,
    private val passphrase: String,
    private val log: (String) -> Unit,
) : WirelessHotspotManager {
    private val appContext = context.applicationContext

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        if (ssid.isEmpty()) {
            throw IOException("No SSID is set for the hand-made hotspot")
        }
        val manager = appContext.getSystemService(WifiManager::class.java)
            ?: throw IOException("Wi-Fi is not available")
        // WifiInfo quotes UTF-8 SSIDs.
        val connectionFrequency = manager.connectionInfo
            ?.takeIf { it.ssid?.removeSurrounding("\"") == ssid }
            ?.frequency
        val scanFrequency = manager.scanResults.orEmpty().firstOrNull { it.SSID == ssid }?.frequency
        // This head unit's own soft AP counts only when it is the hotspot named in the settings.
        val apConfig = softApConfiguration(manager)?.takeIf { it.ssid == ssid }
        val apChannel = apConfig?.channel ?: 0
        val apFrequency = if (apConfig != null && apChannel == 0) softApFrequency(manager, timeoutMillis) else null
        val channel = observedManualHotspotChannel(apChannel, connectionFrequency, scanFrequency, apFrequency)
        val band = listOfNotNull(connectionFrequency, scanFrequency, apFrequency)
            .firstOrNull { wifiFrequencyMhzToChannel(it) == channel }
            ?.let(::wifiFrequencyBand)
            ?: apConfig?.let { softApBand(it.band) }
        log("Manual hotspot $ssid on channel $channel")
        return WirelessHotspotInfo(ssid = ssid, passphrase = passphrase, channel = channel, band = band)
    }

    override fun close() = Unit

    /** Only privileged apps may read it; others get null. */
    private fun softApConfiguration(manager: WifiManager): SoftApConfiguration? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null
        }
        return try {
            manager.softApConfiguration
        } catch (exception: SecurityException) {
            log("Soft AP configuration unavailable: ${exception.message}")
            null
        }
    }

    /** The running soft AP's frequency, which Android reports once a callback is registered. */
    private fun softApFrequency(manager: WifiManager, timeoutMillis: Long): Int? {
        val frequency = CompletableFuture<Int>()
        val callback = object : WifiManager.SoftApCallback {
            // Android 11 reports through this form only.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onInfoChanged(softApInfo: SoftApInfo) {
                softApInfo.frequency.takeIf { it > 0 }?.let(frequency::complete)
            }

            override fun onInfoChanged(softApInfoList: List<SoftApInfo>) {
                softApInfoList.firstOrNull()?.frequency?.takeIf { it > 0 }?.let(frequency::complete)
            }
        }
        try {
            manager.registerSoftApCallback(appContext.mainExecutor, callback)
        } catch (exception: SecurityException) {
            log("Soft AP info unavailable: ${exception.message}")
            return null
        }
        return try {
            frequency.awaitUntil(deadlineAfter(timeoutMillis), "No soft AP frequency within $timeoutMillis ms")
        } catch (exception: IOException) {
            log(exception.message.orEmpty())
            null
        } finally {
            manager.unregisterSoftApCallback(callback)
        }
    }
}
