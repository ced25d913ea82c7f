/*
 * Runs a session with vehicle data and checks what the phone received, filtering the phone's
 * message log by prefix. The first test reads the status update and the three location sentences,
 * then turns location reporting off through the settings screen and checks that the count stops
 * growing. The second switches two features off in a copy of the settings before start, then
 * checks that both are missing from the advertised list and from what is sent. Teardown destroys
 * the activity, drains the main looper and clears the car property table, in that order, so
 * nothing reaches the next test.
 */
package com.evvelin.xcertplay

import android.os.Looper
import com.evvelin.xcertplay.standin.CarPropertyTable
import com.evvelin.xcertplay.standin.StandInRun
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The car's values and the GPS fix reach the iPhone, each only while it is switched on. */
@RunWith(RobolectricTestRunner::class)
class VehicleDataJobTest {
    private lateinit var run: StandInRun

    private fun received(prefix: String) = run.phone.received.filter { it.startsWith(prefix) }

    /** Drained, so no Compose dispatch is dropped by Robolectric's looper reset (later tests would not recompose). */
    @After
    fun stop() {
        run.controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        CarPropertyTable.clear()
    }

    @Test
    fun carValuesAndLocationReachThePhoneUntilLocationReportingIsSwitchedOff() {
        run = StandInRun(vehicle = true)
        val screen = Screen(run.start())
        // Waits within runUntil's limit of 30.0 for a $PASCD sentence; if none comes, the
        // assertion message lists everything the phone got.
        assertTrue(run.phone.received.toString(), run.runUntil(30.0) { received("Location \$PASCD").isNotEmpty() })
        // 21.5 °C, 312 km, wipe every 1200 ms, passenger seated.
        assertEquals("VehicleStatusUpdate 4=22, 11=312, 17=25769870512, 20=1", received("VehicleStatusUpdate").first())
        assertTrue(received("Location \$GPGGA,").first().contains(",4527.8520,N,00911.4000,E,1,,1.0,122.0,M,"))
        assertTrue(received("Location \$GPRMC,").first().contains(",A,4527.8520,N,00911.4000,E,0.0,,"))
        assertTrue(received("Location \$PASCD,").first().contains(",C,P,0,1,0.000,0.00*"))

        screen.click("Open settings")
        screen.click("Location reporting")
        // Lets any sentence already on its way arrive before the count is taken, so the later
        // comparison sees only what follows the switch.
        run.runUntil(0.5)
        val sent = received("Location").size
        run.runUntil(3.0)
        assertEquals(sent, received("Location").size)
    }

    @Test
    fun switchedOffTemperatureAndWheelSpeedAreNeitherAdvertisedNorSent() {
        run = StandInRun(vehicle = true) {
            it.copy(vehicleData = it.vehicleData.with(VehicleDataFeature.OUTSIDE_TEMPERATURE, false).with(VehicleDataFeature.WHEEL_SPEED, false))
        }
        run.start()
        assertTrue(run.runUntil(30.0) { received("Location \$GPRMC").isNotEmpty() })
        run.runUntil(2.0)
        // With temperature off, key 4 (sent as 22 for 21.5 in the other test) is missing here and
        // from the advertised list, and with wheel speed off no $PASCD sentence is sent.
        assertEquals("VehicleStatusUpdate 11=312, 17=25769870512, 20=1", received("VehicleStatusUpdate").first())
        assertTrue(CarPlayBackgroundSession.log.snapshot().lines.any { it.text == "Vehicle data started, advertising [11, 20, 17]" })
        assertEquals(emptyList<String>(), received("Location \$PASCD"))
    }
}
