package com.evvelin.xcertplay.vehicle.source

import com.evvelin.xcertplay.transport.VehicleSpeedSource
import com.evvelin.xcertplay.transport.VehicleStatusProvider

/** One active vehicle-data reader. */
interface VehicleDataSource : VehicleStatusProvider, VehicleSpeedSource {
    /** Starts the source and returns whether it could start. */
    fun start(): Boolean
    /** Human-readable diagnostic summary. */
    fun diagnostics(): String
}
