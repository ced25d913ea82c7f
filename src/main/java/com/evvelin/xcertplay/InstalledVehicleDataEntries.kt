/*
 * Supplies the list of vehicle data entries on offer, which holds only the JSON-profile entry.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.vehicle.profile.VehicleProfile
import com.evvelin.xcertplay.vehicle.source.VehicleDataEntry

/**
 * The installed vehicle data providers.
 */
object InstalledVehicleDataEntries {
    /**
     * The profile lambda is passed on uncalled, so the entry decides when the profile is loaded.
     */
    fun all(jsonProfile: () -> VehicleProfile): List<VehicleDataEntry> =
        listOf(JsonProfileVehicleDataEntry(jsonProfile))
}
