/*
 * Turns timestamped car property readings, keyed by property id, into typed values, returning null
 * for any that are stale, future-stamped, of the wrong numeric type or implausible.
 */
package com.evvelin.xcertplay.vehicle

data class VehicleTelemetrySnapshot(
    val readings: Map<Int, CarPropertyReading>,
    val platform: VehiclePlatform,
    val sourceUnavailableReason: String? = null,
    val unavailableProperties: Map<Int, String> = emptyMap(),
) {
    /**
     * Age is now minus the reading's poll time, and a negative age is also rejected; e.g. now
     * 50_000 with a reading at 15_000 gives 35_000, over the default 30_000, so null.
     */
    fun fresh(id: Int, now: Long, maxAgeMillis: Long = 30_000L): Number? {
        val reading = readings[id] ?: return null
        val age = now - reading.elapsedRealtimeMillis
        if (age !in 0..maxAgeMillis) return null
        return reading.value
    }

    /**
     * Needs both the poll time and the source event time within 2 s of now; a missing event time
     * yields null, as does a non-Float value.
     */
    fun speedMetersPerSecond(now: Long): Double? =
        (readings[STANDARD_SPEED]
            ?.takeIf { now - it.elapsedRealtimeMillis in 0..2_000L }
            ?.takeIf { reading ->
                val eventAge = reading.sourceEventMillis?.let { now - it } ?: return@takeIf false
                eventAge in 0..2_000L
            }
            ?.value as? Float)
            ?.toDouble()
            ?.takeIf { it.isFinite() && it in 0.0..150.0 }

    fun outsideTemperatureCelsius(now: Long): Double? {
        // Only read on the standard Android platform.
        if (platform != VehiclePlatform.STANDARD_ANDROID) return null
        val reading = readings[STANDARD_OUTSIDE_TEMPERATURE] ?: return null
        val polledAge = now - reading.elapsedRealtimeMillis
        if (polledAge !in 0..30_000L) return null
        val eventAge = reading.sourceEventMillis?.let { now - it } ?: return null
        if (eventAge !in 0..30_000L) return null
        return (reading.value as? Float)
            ?.toDouble()
            ?.takeIf { value -> value.isFinite() && value in -100.0..100.0 }
    }

    fun batteryPercent(now: Long): Double? = null

    fun rangeKm(now: Long): Double? = null

    fun gear(now: Long): VehicleGear? =
        when (fresh(STANDARD_GEAR, now) as? Int) {
            1 -> VehicleGear.NEUTRAL
            2 -> VehicleGear.REVERSE
            4 -> VehicleGear.PARK
            8 -> VehicleGear.DRIVE
            else -> null
        }

    companion object {
        const val STANDARD_SPEED = 291504647
        const val STANDARD_OUTSIDE_TEMPERATURE = 291505923
        const val STANDARD_GEAR = 289408000
    }
}
