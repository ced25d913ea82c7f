/*
 * Platforms a vehicle data config can target; only standard Android exists here.
 */
package com.evvelin.xcertplay.vehicle

enum class VehiclePlatform {
    STANDARD_ANDROID,
}
