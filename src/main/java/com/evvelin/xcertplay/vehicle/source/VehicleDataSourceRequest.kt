/*
 * Carries the context, the config and a diagnostic flag (off by default) that are passed to
 * VehicleDataEntry.create.
 */
package com.evvelin.xcertplay.vehicle.source

import android.content.Context
import com.evvelin.xcertplay.vehicle.VehicleDataConfig

class VehicleDataSourceRequest(
    val context: Context,
    val config: VehicleDataConfig,
    val diagnostic: Boolean = false,
)
