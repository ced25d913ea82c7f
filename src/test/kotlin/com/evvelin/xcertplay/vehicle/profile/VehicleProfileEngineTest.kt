package com.evvelin.xcertplay.vehicle.profile

import android.os.SystemClock
import com.evvelin.xcertplay.standin.CarPropertyTable
import com.evvelin.xcertplay.transport.VehicleSpeedReading
import com.evvelin.xcertplay.vehicle.AndroidCarPropertyBackend
import com.evvelin.xcertplay.vehicle.VehicleDataConfig
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import com.evvelin.xcertplay.vehicle.VehicleGear
import com.evvelin.xcertplay.vehicle.profile.CarPlayTarget.ELECTRIC_RANGE
import com.evvelin.xcertplay.vehicle.profile.CarPlayTarget.GEAR
import com.evvelin.xcertplay.vehicle.profile.CarPlayTarget.OUTSIDE_TEMPERATURE
import com.evvelin.xcertplay.vehicle.profile.CarPlayTarget.WHEEL_SPEED
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The profile engine over the car service stand-in: freshness of values and failing reads. */
@RunWith(RobolectricTestRunner::class)
class VehicleProfileEngineTest {
    private val temp = 0x11600703
    private val range = 0x11600308
    private val speed = 0x11600207
    private val gear = 0x11400400
    /**
     * Signals t, r, s and g feed outside temperature, electric range, wheel speed and gear.
     */
    private val profile = VehicleProfileParser.parse(
        """{"schemaVersion":2,"id":"t","signals":{"t":{"property":"ENV_OUTSIDE_TEMPERATURE"},"r":{"property":"RANGE_REMAINING"},
        "s":{"property":"PERF_VEHICLE_SPEED"},"g":{"property":"GEAR_SELECTION"}},
        "carplay":{"outsideTemperature":"t","electricRange":"r","wheelSpeed":"s","gear":"g"}}""",
    )
    /**
     * Added to the engine's clock to age the stored values.
     */
    private var skew = 0L

    /**
     * Connects the backend and turns on only the listed features on top of the default config.
     */
    private fun engine(vararg features: VehicleDataFeature) = VehicleProfileEngine(
        AndroidCarPropertyBackend(RuntimeEnvironment.getApplication()).also { it.connect() },
        profile,
        features.fold(VehicleDataConfig()) { config, feature -> config.with(feature, true) },
        { SystemClock.elapsedRealtime() + skew },
        35,
        { true },
    )

    /**
     * Null means the target currently has a usable value; otherwise it holds the reason why not.
     */
    private fun VehicleProfileEngine.reasons() = listOf(OUTSIDE_TEMPERATURE, ELECTRIC_RANGE, WHEEL_SPEED, GEAR).map { value(it).reason }

    /**
     * Subscribes, asks for speed and reads once, as a session would at start.
     */
    private fun running() = engine(VehicleDataFeature.OUTSIDE_TEMPERATURE, VehicleDataFeature.EV_STATUS, VehicleDataFeature.WHEEL_SPEED)
        .apply { onSubscriptionChanged(true); requestSpeed(true); tick() }

    @After
    fun clear() = CarPropertyTable.clear()

    @Test
    fun valuesGoStaleByAgeAndContinuousOrWheelSpeedValuesNeedAnEventTime() {
        // Temperature uses change mode 2 (continuous); the other three use 1 (on change).
        listOf(temp, range, speed, gear).forEach { CarPropertyTable.setConfig(it, changeMode = if (it == temp) 2 else 1) }
        CarPropertyTable.setValue(temp, 21.5f, timestampNanos = 0)
        CarPropertyTable.setValue(range, 312_000f, timestampNanos = 0)
        CarPropertyTable.setValue(speed, 0f, timestampNanos = 0)
        CarPropertyTable.setValue(gear, 4)
        val engine = running()
        // Temperature is continuous and speed feeds wheel speed, so their zero timestamps count as
        // missing event times. The on-change range and gear are accepted.
        assertEquals(listOf("STALE_OR_MISSING_EVENT_TIME", null, "STALE_OR_MISSING_EVENT_TIME", null), engine.reasons())
        // 312,000 m is reported as 312.
        assertEquals(312.0, engine.value(ELECTRIC_RANGE).number!!, 1e-9)
        // No speed reading can be made while wheel speed is stale.
        assertNull(engine.latestSpeed())
        CarPropertyTable.setValue(temp, 21.5f)
        CarPropertyTable.setValue(speed, 0f)
        skew = 1_000
        engine.tick()
        assertEquals(21.5, engine.value(OUTSIDE_TEMPERATURE).number!!, 1e-9)
        // Speed 0 with gear value 4 gives PARK.
        assertEquals(VehicleSpeedReading(SystemClock.elapsedRealtime(), 0.0, VehicleGear.PARK), engine.latestSpeed())
        // Wheel speed may be 2 s old, the others 30 s.
        skew = 3_000
        // At 3 s only wheel speed is too old; past 30 s every value is.
        assertEquals(listOf(null, null, "STALE_OR_MISSING_EVENT_TIME", null), engine.reasons())
        skew = 31_001
        assertEquals(List(4) { "STALE_OR_MISSING_EVENT_TIME" }, engine.reasons())
        engine.close()
        // With no vehicle feature on the engine does not start.
        assertFalse(engine(VehicleDataFeature.ALTITUDE).start())
    }

    @Test
    fun deniedUnreadableMissingAndUnavailablePropertiesGiveNoValue() {
        CarPropertyTable.setConfig(temp)
        CarPropertyTable.setValue(temp, 21.5f)
        CarPropertyTable.deny(temp)
        // Access 2 marks the property write-only. Speed gets no config at all, and gear reports
        // status 1.
        CarPropertyTable.setConfig(range, access = 2)
        CarPropertyTable.setValue(range, 312_000f)
        CarPropertyTable.setConfig(gear)
        CarPropertyTable.setValue(gear, 4, status = 1)
        val engine = running()
        // Reasons come in the order temperature, range, speed, gear.
        assertEquals(listOf("PERMISSION_DENIED", "CONFIG_NOT_READABLE", "CONFIG_MISSING_OR_INACCESSIBLE", "PROPERTY_STATUS_1"), engine.reasons())
        // A denied property is not asked again.
        CarPropertyTable.denied.clear()
        skew = 1_000
        engine.tick()
        assertEquals("PERMISSION_DENIED", engine.value(OUTSIDE_TEMPERATURE).reason)
        // With no usable value there is no snapshot.
        assertNull(engine.snapshot())
        engine.close()
    }
}
