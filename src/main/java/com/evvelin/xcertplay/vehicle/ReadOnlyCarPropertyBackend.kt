/*
 * Defines the read-only property source used by the data store.
 */
package com.evvelin.xcertplay.vehicle

interface ReadOnlyCarPropertyBackend : AutoCloseable {
    val isConnected: Boolean get() = true
    fun connect(): Boolean
    /**
     * A null result is stored as no available reading. Thrown exceptions are sorted by type into
     * failure reasons.
     */
    fun read(propertyId: Int): CarPropertyValue?
    val availabilityReason: String? get() = null
}
