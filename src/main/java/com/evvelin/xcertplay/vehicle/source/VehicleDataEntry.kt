package com.evvelin.xcertplay.vehicle.source

import com.evvelin.xcertplay.vehicle.VehicleDataFeature

/** Describes a selectable vehicle-data source and creates it on request. */
interface VehicleDataEntry {
    val id: String
    val displayName: String
    /**
     * By default an entry offers only features not read from the vehicle.
     */
    fun canProvide(feature: VehicleDataFeature): Boolean = !feature.fromVehicle
    fun create(request: VehicleDataSourceRequest): VehicleDataSource
}
