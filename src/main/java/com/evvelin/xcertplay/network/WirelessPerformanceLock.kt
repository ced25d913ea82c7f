/*
 * Holds Wi-Fi locks that keep the radio in high-performance mode, and also in low-latency mode on
 * Android Q and later, until closed. acquire only creates locks whose fields are still null, and
 * close releases any that are held and then clears both fields so acquire can run again. Both
 * calls are synchronized on the instance. A failure to create or take a lock is logged and leaves
 * that field null rather than throwing.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import java.io.Closeable

class WirelessPerformanceLock(
    context: Context,
    private val log: (String) -> Unit,
) : Closeable {
    private val appContext = context.applicationContext
    private var highPerformance: WifiManager.WifiLock? = null
    private var lowLatency: WifiManager.WifiLock? = null

    @Synchronized
    fun acquire() {
        // Without a WifiManager, nothing is acquired and the call does nothing.
        val manager = appContext.getSystemService(WifiManager::class.java) ?: return
        if (highPerformance == null) {
            highPerformance = acquire(
                manager = manager,
                mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                tag = "xcertplay:high-performance",
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && lowLatency == null) {
            lowLatency = acquire(
                manager = manager,
                mode = WifiManager.WIFI_MODE_FULL_LOW_LATENCY,
                tag = "xcertplay:low-latency",
            )
        }
    }

    private fun acquire(
        manager: WifiManager,
        mode: Int,
        tag: String,
    ): WifiManager.WifiLock? =
        try {
            manager.createWifiLock(mode, tag).apply {
                // Because the lock is not reference-counted, a single release frees it however
                // many times acquire ran.
                setReferenceCounted(false)
                acquire()
                log("Wireless Wi-Fi lock acquired: $tag")
            }
        } catch (exception: RuntimeException) {
            log("Wireless Wi-Fi lock unavailable: $tag: ${exception.message}")
            null
        }

    @Synchronized
    override fun close() {
        listOfNotNull(lowLatency, highPerformance).forEach { lock ->
            try {
                if (lock.isHeld) {
                    lock.release()
                }
            } catch (exception: RuntimeException) {
                log("Wireless Wi-Fi lock release failed: ${exception.message}")
            }
        }
        lowLatency = null
        highPerformance = null
    }
}
