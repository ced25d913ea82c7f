/*
 * Caches the latest reading and a failure reason for each car property read from a read-only
 * backend. Callers connect once, then call refresh with property ids, and read the cached state
 * through snapshot. Ids that fail with permission or unsupported errors are skipped until the next
 * connect or close.
 */
package com.evvelin.xcertplay.vehicle

import java.util.concurrent.ConcurrentHashMap

class CarPropertyDataStore(
    private val backend: ReadOnlyCarPropertyBackend,
    val platform: VehiclePlatform,
    private val now: () -> Long,
) : AutoCloseable {
    private val readings = ConcurrentHashMap<Int, CarPropertyReading>()
    private val failures = ConcurrentHashMap<Int, String>()
    /**
     * Ids left out of later reads. Only refresh adds to this set; connect and close empty it.
     */
    private val unavailable = ConcurrentHashMap.newKeySet<Int>()
    @Volatile private var connected = false
    fun connect(): Boolean {
        if (connected) return true
        // Clears what an earlier session left behind, so stale readings and exclusions don't carry
        // over.
        unavailable.clear(); failures.clear(); readings.clear()
        connected = backend.connect()
        return connected
    }
    fun refresh(ids: Iterable<Int>) {
        if (!connected) return
        // When the backend has dropped, cached readings are discarded before reconnecting. If the
        // reconnect fails, the whole refresh is skipped.
        if (!backend.isConnected) {
            readings.clear()
            if (!backend.connect() || !backend.isConnected) return
        }
        ids.forEach { id ->
            if (id in unavailable) return@forEach
            var v: CarPropertyValue? = null; var fail: String? = null
            try { v = backend.read(id) } catch (e: Exception) {
                val permissionDenied = e is SecurityException
                fail = if (permissionDenied) "permission denied" else when (e) {
                    is IllegalArgumentException, is UnsupportedOperationException -> "unsupported property"
                    else -> "temporary service failure"
                }
                // Other exceptions count as temporary, so that id is read again on the next
                // refresh.
                if (permissionDenied || e is IllegalArgumentException || e is UnsupportedOperationException) unavailable += id
            }
            // Consume the store result atomically with its stop/close decision.
            synchronized(readings) {
                // forEach is inline, so this return leaves refresh entirely, and nothing more is
                // stored once close has run.
                if (!connected) return
                v?.let {
                    failures.remove(id)
                    // The origin ends in the hex id; for example, id 255 ends in 0xff.
                    readings[id] = CarPropertyReading(id, it.value, now(), "android.car/${platform.name}/0x${id.toString(16)}", it.sourceEventMillis)
                } ?: run { readings.remove(id); failures[id] = fail ?: "no available reading" }
            }
        }
    }
    /**
     * Readings are hidden while the backend reports it is disconnected, but failures are still
     * returned.
     */
    fun snapshot(): VehicleTelemetrySnapshot = VehicleTelemetrySnapshot(
        if (backend.isConnected) readings.toMap() else emptyMap(),
        platform, if (backend.isConnected) null else backend.availabilityReason ?: "car property service disconnected", failures.toMap(),
    )
    override fun close() { synchronized(readings) { connected = false; readings.clear(); unavailable.clear(); failures.clear() }; backend.close() }
}
