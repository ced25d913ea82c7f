/*
 * Starts a hotspot within a timeout and returns its details, and is Closeable for teardown.
 */
package com.evvelin.xcertplay.network

import java.io.Closeable

interface WirelessHotspotManager : Closeable {
    fun start(timeoutMillis: Long): WirelessHotspotInfo
}
