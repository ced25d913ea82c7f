/*
 * Enumerates exportable vehicle fields, each with its lookup key, value kind, feature group,
 * optional unit and range, freshness window, poll interval and event-time requirement; snapshot
 * pulls a NormalizedField per target from a caller-supplied function and assembles a
 * VehicleStatusSnapshot.
 */
package com.evvelin.xcertplay.vehicle.profile

import com.evvelin.xcertplay.transport.VehicleStatusSnapshot
import com.evvelin.xcertplay.transport.VehicleWiperStatus
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import kotlin.math.roundToInt
import kotlin.math.roundToLong

enum class CarPlayTarget(
    val key: String,
    val label: String,
    val kind: Kind,
    val feature: VehicleDataFeature,
    val unit: String? = null,
    val range: ClosedFloatingPointRange<Double>? = null,
    val maxAgeMillis: Long = 30_000L,
    val pollMillis: Long = 1_000L,
    val requiresEventTime: Boolean = false,
) {
    /**
     * Targets without overrides use a 30 s maximum age, a 1 s poll and no event-time requirement.
     */
    BATTERY_PERCENT("batteryPercent", "Battery percentage", Kind.NUMBER, VehicleDataFeature.EV_STATUS, "percent", 0.0..100.0),
    ELECTRIC_RANGE("electricRange", "Electric range", Kind.NUMBER, VehicleDataFeature.EV_STATUS, "km", 0.0..65_535.0),
    OUTSIDE_TEMPERATURE("outsideTemperature", "Outside temperature", Kind.NUMBER, VehicleDataFeature.OUTSIDE_TEMPERATURE, "celsius", -100.0..100.0),
    BAROMETRIC_PRESSURE("barometricPressure", "Barometric pressure", Kind.NUMBER, VehicleDataFeature.BAROMETRIC_PRESSURE, "mbar", 1.0..65_535.0),
    PASSENGER_SEAT_OCCUPIED("passengerSeatOccupied", "Passenger occupancy", Kind.BOOLEAN, VehicleDataFeature.PASSENGER_SEAT),
    WASHER_ON("washerOn", "Washer", Kind.BOOLEAN, VehicleDataFeature.WIPERS),
    WIPE_DURATION("wipeDuration", "Wipe duration", Kind.NUMBER, VehicleDataFeature.WIPERS, "ms", 0.0..65_535.0),
    /**
     * The upper bound is UInt.MAX_VALUE as a Double, 4294967295.0, beyond Int range, matching the
     * roundToLong used for this target in snapshot.
     */
    WIPE_WAIT("wipeWait", "Wipe wait", Kind.NUMBER, VehicleDataFeature.WIPERS, "ms", 0.0..UInt.MAX_VALUE.toDouble()),
    /**
     * Only target requiring an event time, with a tighter 2 s age and 200 ms poll.
     */
    WHEEL_SPEED("wheelSpeed", "Wheel speed", Kind.NUMBER, VehicleDataFeature.WHEEL_SPEED, "m/s", -150.0..150.0, maxAgeMillis = 2_000L, pollMillis = 200L, requiresEventTime = true),
    GEAR("gear", "Gear", Kind.GEAR, VehicleDataFeature.WHEEL_SPEED, pollMillis = 200L);

    enum class Kind { NUMBER, BOOLEAN, GEAR }

    companion object {
        /**
         * Returns the first target whose key matches exactly, or null for an unknown key.
         */
        fun of(key: String): CarPlayTarget? = entries.firstOrNull { it.key == key }

        val gears = setOf("P", "R", "N", "D")

        fun snapshot(value: (CarPlayTarget) -> NormalizedField): VehicleStatusSnapshot {
            fun number(target: CarPlayTarget) = value(target).number
            // Only the exact tokens true and false parse; anything else, such as True or 1,
            // becomes null.
            fun boolean(target: CarPlayTarget) = value(target).token?.toBooleanStrictOrNull()
            return VehicleStatusSnapshot(
                batteryPercent = number(BATTERY_PERCENT),
                electricRangeKm = number(ELECTRIC_RANGE),
                outsideTemperatureCelsius = number(OUTSIDE_TEMPERATURE),
                barometricPressureMillibar = number(BAROMETRIC_PRESSURE)?.roundToInt(),
                passengerSeatOccupied = boolean(PASSENGER_SEAT_OCCUPIED),
                wipers = VehicleWiperStatus(
                    washerOn = boolean(WASHER_ON),
                    wipeDurationMillis = number(WIPE_DURATION)?.roundToInt(),
                    waitDurationMillis = number(WIPE_WAIT)?.roundToLong(),
                ).takeIf { it.isValid },
            )
        }
    }
}
