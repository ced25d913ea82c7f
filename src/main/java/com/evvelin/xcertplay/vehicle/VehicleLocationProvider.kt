/*
 * Relays samples from a VehicleLocationSource as NMEA text filtered by VehicleDataConfig. prewarm
 * starts the source once and remembers success; start also marks the phone as subscribed, and stop
 * clears both flags. latestNmea returns text only while subscribed and while the newest sample is
 * zero to maxAgeMillis old; otherwise it returns null.
 */
package com.evvelin.xcertplay.vehicle

import com.evvelin.xcertplay.transport.Iap2LocationProvider
import com.evvelin.xcertplay.transport.NmeaLocationEncoder

/**
 * Platform-neutral IAP2 location relay. It fails closed by omitting disabled
 * fields and omitting everything once the platform supply is stale.
 */
class VehicleLocationProvider(
    private val source: VehicleLocationSource,
    private val config: VehicleDataConfig,
    private val elapsedRealtimeMillis: () -> Long,
    private val maxAgeMillis: Long = 30_000,
) : Iap2LocationProvider {
    private var subscribed = false
    private var sourceStarted = false

    override fun prewarm(): Boolean {
        if (!sourceStarted) sourceStarted = source.start()
        return sourceStarted
    }

    override fun start(): Boolean {
        subscribed = prewarm()
        return subscribed
    }

    override fun stop() {
        if (sourceStarted) source.stop()
        sourceStarted = false
        subscribed = false
    }

    fun state(): VehicleDataState {
        if (!subscribed) return VehicleDataState.NO_PHONE_SUBSCRIPTION
        val sample = source.location() ?: return VehicleDataState.UNAVAILABLE
        val age = elapsedRealtimeMillis() - sample.elapsedRealtimeMillis
        // Example: with maxAgeMillis 30000, a sample 30000 ms old is ACTIVE and one 30001 ms old
        // is STALE; a negative age, from a timestamp ahead of the clock, is STALE too.
        return if (age in 0..maxAgeMillis) VehicleDataState.ACTIVE else VehicleDataState.STALE
    }

    override fun latestNmea(): String? {
        if (state() != VehicleDataState.ACTIVE) return null
        val sample = source.location() ?: return null
        val age = elapsedRealtimeMillis() - sample.elapsedRealtimeMillis
        // The source is read again here, so this sample may differ from the one state() judged.
        if (age !in 0..maxAgeMillis) return null
        return NmeaLocationEncoder.encode(config.filter(sample.fix))
    }

    override fun close() {
        stop()
        source.close()
    }
}
