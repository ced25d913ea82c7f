package com.evvelin.xcertplay.transport

/** Supplies wheel speed and gear for the `$PASCD` dead-reckoning sentence. */
interface VehicleSpeedSource : AutoCloseable {
    fun latestSpeed(): VehicleSpeedReading?

    @Throws(InterruptedException::class)
    fun awaitSpeed(timeoutMillis: Long): VehicleSpeedReading?

    fun requestSpeed(enabled: Boolean)
}
