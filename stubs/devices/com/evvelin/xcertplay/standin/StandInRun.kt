/*
 * Part of the START on this machine (used by the StartCarPlay launcher and by the tests): sets up
 * the stand-in head-unit hardware, the settings a user would pick and, when asked, a car and a GPS
 * fix; plugs in (or pairs) the stand-in iPhone; builds CarPlayHostActivity; and runs the main
 * looper as Android would while the session works on its own threads.
 */
package com.evvelin.xcertplay.standin


import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlaySettings
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import com.evvelin.xcertplay.vehicle.profile.StandardVehicleProperties
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.ServerSocket
import java.time.Duration

class StandInRun(
    val wireless: Boolean = false,
    reject: Boolean = false,
    val vehicle: Boolean = false,
    cluster: Boolean = false,
    /** Further settings, applied after the scenario's own. */
    private val settings: (CarPlaySettings) -> CarPlaySettings = { it },
) {
    val app = RuntimeEnvironment.getApplication()
    val port = ServerSocket(0).use { it.localPort }
    val phone = StandInIphone(
        airPlayPort = port,
        rejectIdentification = reject,
        vehicleStatusIds = if (vehicle) listOf(4, 11, 17, 20) else emptyList(),
        locationComponents = if (vehicle) listOf(1, 2, 4) else emptyList(),
        clusterScreen = cluster,
    )
    lateinit var controller: ActivityController<CarPlayHostActivity>
    val activity: CarPlayHostActivity get() = controller.get()

    /** With [plugIn] false a wired run starts with no iPhone; [plugIn] it later. */
    fun start(plugIn: Boolean = true): CarPlayHostActivity {
        StandInPlatform.prepare(app)
        var chosen = AirPlayPersistence.load(app).copy(wireless = wireless, debugLogs = true, airPlayPort = port)
        if (vehicle) {
            chosen = chosen.copy(
                locationReporting = true,
                vehicleData = listOf(VehicleDataFeature.OUTSIDE_TEMPERATURE, VehicleDataFeature.EV_STATUS, VehicleDataFeature.PASSENGER_SEAT, VehicleDataFeature.WIPERS, VehicleDataFeature.WHEEL_SPEED)
                    .fold(chosen.vehicleData) { config, feature -> config.with(feature, true) },
            )
            car()
            gps()
        }
        AirPlayPersistence.save(app, settings(chosen))
        if (wireless) StandInPlatform.pairOverBluetooth(app, phone) else if (plugIn) plugIn()
        controller = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        return activity
    }

    fun plugIn() {
        StandInUsb.plugIn(app, phone)
    }

    /** Runs the main looper for [seconds], or until [done] holds; returns whether it did. */
    fun runUntil(seconds: Double, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** A parked car at 21.5 °C with 312 km of range, a passenger and wipers every 1.2 s. */
    private fun car() {
        CarPropertyTable.clear()
        fun set(name: String, value: Any, area: Int = 0) {
            val id = StandardVehicleProperties.byName(name)!!.id
            CarPropertyTable.setConfig(id, intArrayOf(area))
            CarPropertyTable.setValue(id, value, area)
        }
        set("ENV_OUTSIDE_TEMPERATURE", 21.5f)
        set("RANGE_REMAINING", 312_000f)
        set("SEAT_OCCUPANCY", 2, area = 0x4)
        set("WINDSHIELD_WIPERS_PERIOD", 1_200, area = 0x1)
        set("PERF_VEHICLE_SPEED", 0f)
        set("GEAR_SELECTION", 4)
    }

    private fun gps() {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.4642
            longitude = 9.19
            altitude = 122.0
            speed = 0f
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }
}
