/*
 * Connects a lazily supplied vehicle profile to the vehicle data entry interface. canProvide
 * answers from the profile's carplay keys. create builds a JsonProfileVehicleDataSource around a
 * VehicleProfileEngine, wired to the request's context, config and diagnostic. The profile lambda
 * is called again on each use rather than cached.
 */
package com.evvelin.xcertplay

import android.os.Build
import android.os.SystemClock

import com.evvelin.xcertplay.vehicle.AndroidCarPropertyBackend
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import com.evvelin.xcertplay.vehicle.profile.VehicleProfile
import com.evvelin.xcertplay.vehicle.profile.VehicleProfileEngine
import com.evvelin.xcertplay.vehicle.source.VehicleDataEntry
import com.evvelin.xcertplay.vehicle.source.VehicleDataSource
import com.evvelin.xcertplay.vehicle.source.VehicleDataSourceRequest

/**
 * Vehicle data entry that reads Android Car properties as described by a JSON profile.
 */
class JsonProfileVehicleDataEntry(
    private val profile: () -> VehicleProfile,
) : VehicleDataEntry {
    override val id = "json-profile"
    override val displayName = "JSON profile (Android Car properties)"
    override fun canProvide(feature: VehicleDataFeature): Boolean {
        // Features not sourced from the vehicle are accepted whatever the profile holds.
        if (!feature.fromVehicle) return true
        // If profile() throws or has no carplay map, the result is false; otherwise it is true
        // only when at least one carplay key names this exact feature.
        return runCatching { profile() }.getOrNull()?.carplay?.keys?.any { it.feature == feature } == true
    }
    /**
     * Both clock lambdas read the monotonic elapsed-realtime clock; servicePresent gets a
     * predicate that is true when getPackageInfo for the name does not throw.
     */
    override fun create(request: VehicleDataSourceRequest): VehicleDataSource =
        JsonProfileVehicleDataSource(
            VehicleProfileEngine(
                backend = AndroidCarPropertyBackend(request.context),
                profile = profile(),
                config = request.config,
                now = { SystemClock.elapsedRealtime() },
                deviceSdk = Build.VERSION.SDK_INT,
                servicePresent = request.context.packageManager.packageInstalled(),
                diagnostic = request.diagnostic,
            ),
            now = { SystemClock.elapsedRealtime() },
        )
}
