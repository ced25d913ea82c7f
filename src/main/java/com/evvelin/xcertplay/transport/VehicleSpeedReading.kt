package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.vehicle.VehicleGear

/** One wheel-speed sample: source event time, speed magnitude in m/s and the gear. */
data class VehicleSpeedReading(
    val eventMillis: Long,
    val metersPerSecond: Double,
    val gear: VehicleGear,
)
