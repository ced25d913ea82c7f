package com.evvelin.xcertplay.transport

/**
 * One position fix as sent to the phone. The nullable fields are optional and VehicleDataConfig.filter
 * clears each one whose feature is off.
 */
data class CarPlayLocationFix(
    val latitude: Double,
    val longitude: Double,
    val utcTimeMillis: Long,
    val altitudeMeters: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val bearingDegrees: Double? = null,
    val accuracyMeters: Double? = null,
    val fixQuality: Int? = null,
    val satellitesUsed: Int? = null,
    val geoidSeparationMeters: Double? = null,
)
