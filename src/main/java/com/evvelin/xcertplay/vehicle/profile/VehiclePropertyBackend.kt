/*
 * Abstracts a vehicle property source that connects, discovers a PropertyCatalog, reads raw
 * samples by key and closes.
 */
package com.evvelin.xcertplay.vehicle.profile

interface VehiclePropertyBackend : AutoCloseable {
    fun connect(): Boolean
    fun discoverProperties(): PropertyCatalog
    fun readRaw(key: PropertyKey): RawPropertySample?
    val isConnected: Boolean
    val availabilityReason: String?
}
