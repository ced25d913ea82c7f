/*
 * Supplies location samples; start reports success, and close defaults to stop.
 */
package com.evvelin.xcertplay.vehicle

interface VehicleLocationSource : AutoCloseable {
    fun start(): Boolean
    fun stop()
    fun location(): VehicleLocationSample?
    override fun close() = stop()
}
