/*
 * Pairs a location fix with the elapsed-realtime timestamp used to judge its age.
 */
package com.evvelin.xcertplay.vehicle

import com.evvelin.xcertplay.transport.CarPlayLocationFix

data class VehicleLocationSample(
    val fix: CarPlayLocationFix,
    val elapsedRealtimeMillis: Long,
)
