package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.SoftApConfiguration
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The hotspot manager for [mode]; [manualSsid] and [manualPassphrase] are used by MANUAL only. */
fun wirelessHotspotManager(
    context: Context,
    mode: WirelessHotspotMode,
    certificate: ByteArray,
    manualSsid: String,
    manualPassphrase: String,
    log: (String) -> Unit,
): WirelessHotspotManager =
    when (mode) {
        WirelessHotspotMode.WIFI_P2P -> WifiP2pGroupManager(context, certificate, log)
        WirelessHotspotMode.LOCAL_ONLY -> LocalOnlyHotspotManager(context, log)
        WirelessHotspotMode.MANUAL -> ManualHotspotManager(context, manualSsid, manualPassphrase, log)
    }

/** Band codes as in WifiChannels.kt. */
private const val HOTSPOT_BAND_2_4GHZ = 1
private const val HOTSPOT_BAND_5GHZ = 2
private const val HOTSPOT_BAND_6GHZ = 3

/** The band code whose channel maps back to [frequencyMHz], or null. */
internal fun wifiFrequencyBand(frequencyMHz: Int): Int? {
    val channel = wifiFrequencyMhzToChannel(frequencyMHz) ?: return null
    return listOf(HOTSPOT_BAND_2_4GHZ, HOTSPOT_BAND_5GHZ, HOTSPOT_BAND_6GHZ)
        .firstOrNull { wifiChannelToFrequencyMhz(channel, it) == frequencyMHz }
}

/** The band code of a SoftApConfiguration band mask naming one band; null for several or none. */
internal fun softApBand(band: Int): Int? =
    when (band) {
        SoftApConfiguration.BAND_2GHZ -> HOTSPOT_BAND_2_4GHZ
        SoftApConfiguration.BAND_5GHZ -> HOTSPOT_BAND_5GHZ
        SoftApConfiguration.BAND_6GHZ -> HOTSPOT_BAND_6GHZ
        else -> null
    }

/**
 * Waits for a hotspot callback until [deadlineNanos] (System.nanoTime). On timeout the future is
 * failed, so a late callback sees that nobody waits any more.
 */
internal fun <T> CompletableFuture<T>.awaitUntil(deadlineNanos: Long, timeoutMessage: String): T =
    try {
        get(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS)
    } catch (exception: TimeoutException) {
        completeExceptionally(exception)
        throw IOException(timeoutMessage, exception)
    } catch (exception: ExecutionException) {
        throw exception.cause as? IOException ?: IOException(exception.cause)
    }

internal fun deadlineAfter(timeoutMillis: Long): Long =
    System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
