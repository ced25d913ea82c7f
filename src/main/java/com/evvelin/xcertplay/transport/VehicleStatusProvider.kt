package com.evvelin.xcertplay.transport

/** Supplies the values of an iAP2 vehicle-status subscription. */
interface VehicleStatusProvider : AutoCloseable {
    fun snapshot(): VehicleStatusSnapshot?

    @Throws(InterruptedException::class)
    fun awaitSnapshot(timeoutMillis: Long): VehicleStatusSnapshot?

    /** Told when the phone starts or stops its vehicle-status subscription. */
    fun onSubscriptionChanged(active: Boolean)
}
