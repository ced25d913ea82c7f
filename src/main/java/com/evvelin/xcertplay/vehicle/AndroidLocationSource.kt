package com.evvelin.xcertplay.vehicle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.evvelin.xcertplay.transport.CarPlayLocationFix

/** GPS fixes from Android's LocationManager, delivered on the main looper; keeps only the latest. */
class AndroidLocationSource(private val context: Context) : VehicleLocationSource {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    @Volatile private var latest: VehicleLocationSample? = null
    private val listener = LocationListener { latest = sample(it) }

    /** False without the fine-location permission or an enabled GPS provider. */
    override fun start(): Boolean {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return false
        // The last known fix serves until the first update; VehicleLocationProvider drops it once stale.
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { latest = sample(it) }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
        return true
    }

    override fun stop() = manager.removeUpdates(listener)

    override fun location(): VehicleLocationSample? = latest

    private fun sample(location: Location) = VehicleLocationSample(
        CarPlayLocationFix(
            latitude = location.latitude,
            longitude = location.longitude,
            utcTimeMillis = location.time,
            altitudeMeters = location.altitude.takeIf { location.hasAltitude() },
            speedMetersPerSecond = location.speed.toDouble().takeIf { location.hasSpeed() },
            bearingDegrees = location.bearing.toDouble().takeIf { location.hasBearing() },
            accuracyMeters = location.accuracy.toDouble().takeIf { location.hasAccuracy() },
            satellitesUsed = location.extras?.takeIf { it.containsKey("satellites") }?.getInt("satellites"),
            // Android gives the WGS84 ellipsoid height; sea level is known from API 34 only.
            geoidSeparationMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && location.hasAltitude() && location.hasMslAltitude()) {
                location.altitude - location.mslAltitudeMeters
            } else {
                null
            },
        ),
        location.elapsedRealtimeNanos / 1_000_000L,
    )
}
