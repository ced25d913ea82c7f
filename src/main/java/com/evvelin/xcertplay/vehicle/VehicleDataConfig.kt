/*
 * Holds which vehicle data features are on and strips a location fix down to the fields those
 * features allow. The config is immutable: with returns a changed copy, and filter maps each
 * optional fix field to null when its feature is off.
 */
package com.evvelin.xcertplay.vehicle

import com.evvelin.xcertplay.transport.CarPlayLocationFix
import com.evvelin.xcertplay.vehicle.source.VehicleDataEntries

/**
 * Features marked as enabled by default are on; everything else, including
 * detailed positioning and data from the vehicle, stays off until enabled.
 */
data class VehicleDataConfig(
    val platform: VehiclePlatform = VehiclePlatform.STANDARD_ANDROID,
    val enabled: Set<VehicleDataFeature> = VehicleDataFeature.entries
        .filter { it.defaultEnabled }
        .toSet(),
    val sourceId: String = VehicleDataEntries.DEFAULT_ID,
) {
    fun isEnabled(feature: VehicleDataFeature): Boolean = feature in enabled

    // Adding a feature already present, or removing one that is absent, leaves the set unchanged
    // because set plus and minus ignore duplicates.
    fun with(feature: VehicleDataFeature, value: Boolean): VehicleDataConfig =
        copy(enabled = if (value) enabled + feature else enabled - feature)

    // Example: with the defaults, PRECISE_POSITIONING is off, so fixQuality, satellitesUsed and
    // geoidSeparationMeters become null while altitude, speed, bearing and accuracy pass through
    // unchanged.
    fun filter(fix: CarPlayLocationFix): CarPlayLocationFix = fix.copy(
        altitudeMeters = fix.altitudeMeters.takeIf { isEnabled(VehicleDataFeature.ALTITUDE) },
        speedMetersPerSecond = fix.speedMetersPerSecond.takeIf { isEnabled(VehicleDataFeature.GPS_SPEED) },
        bearingDegrees = fix.bearingDegrees.takeIf { isEnabled(VehicleDataFeature.COURSE) },
        accuracyMeters = fix.accuracyMeters.takeIf { isEnabled(VehicleDataFeature.ACCURACY) },
        fixQuality = fix.fixQuality.takeIf { isEnabled(VehicleDataFeature.PRECISE_POSITIONING) },
        satellitesUsed = fix.satellitesUsed.takeIf { isEnabled(VehicleDataFeature.PRECISE_POSITIONING) },
        // Geoid separation needs both altitude and precise positioning.
        geoidSeparationMeters = fix.geoidSeparationMeters
            .takeIf {
                isEnabled(VehicleDataFeature.ALTITUDE) &&
                    isEnabled(VehicleDataFeature.PRECISE_POSITIONING)
            },
    )
}
