/*
 * Tests the vehicle profile rules. VehicleProfileParser applies schema checks to profile JSON and
 * rejects breaks with specific messages. VehicleNormalizer turns raw property values into numbers
 * or enum tokens, or gives a reason string instead. wheelMagnitude accepts a speed only when its
 * sign, the signal's direction and a known gear agree.
 */
package com.evvelin.xcertplay.vehicle.profile

import com.evvelin.xcertplay.vehicle.profile.CarPlayTarget.ELECTRIC_RANGE
import com.evvelin.xcertplay.vehicle.profile.CarPlayTarget.OUTSIDE_TEMPERATURE
import com.evvelin.xcertplay.vehicle.profile.PropertyType.FLOAT32
import com.evvelin.xcertplay.vehicle.profile.PropertyType.INT32
import com.evvelin.xcertplay.vehicle.profile.SpeedDirection.FORWARD_NEGATIVE
import com.evvelin.xcertplay.vehicle.profile.SpeedDirection.FORWARD_POSITIVE
import com.evvelin.xcertplay.vehicle.profile.SpeedDirection.UNSIGNED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Profile parsing and the normalising of raw car values. */
class VehicleProfileRulesTest {
    private val temp = """"t":{"property":"ENV_OUTSIDE_TEMPERATURE"}"""
    private val speed = """"s":{"property":"PERF_VEHICLE_SPEED"}"""
    private val gear = """"g":{"property":"GEAR_SELECTION"}"""
    private val wheel = """"wheelSpeed":"s","gear":"g""""

    /**
     * Wraps the head, signals and carplay fragments into one profile document.
     */
    private fun profile(signals: String, carplay: String, head: String) =
        VehicleProfileParser.parse("""{$head,"signals":{$signals},"carplay":{$carplay}}""")

    /**
     * Passes when parsing fails with a message containing the text. The default head is valid, so
     * only the fragments under test can break it.
     */
    private fun rejects(message: String, signals: String, carplay: String = "", head: String = """"schemaVersion":2,"id":"t"""") {
        val error = runCatching { profile(signals, carplay, head) }.exceptionOrNull()
        assertTrue("$message <- $error", error?.message.orEmpty().contains(message))
    }

    @Test
    fun parserRejectsProfilesBreakingTheSchemaRules() {
        val parsed = profile("$speed,$gear", wheel, """"schemaVersion":2,"id":"t"""")
        // The speed signal gets a 2,000 ms maximum age and a 200 ms poll by default.
        assertEquals(listOf(2_000L, 200L), parsed.signals[0].let { listOf(it.maxAgeMillis, it.pollMillis) })
        // A vehicle-speed property defaults to forward_positive, and a gear-selection property
        // gets a built-in enum of 1 N, 2 R, 4 P, 8 D.
        assertEquals(FORWARD_POSITIVE to mapOf("1" to "N", "2" to "R", "4" to "P", "8" to "D"), parsed.signals[0].direction to parsed.signals[1].enum)
        rejects("Unsupported schemaVersion", temp, head = """"schemaVersion":1,"id":"t"""")
        rejects("Unsupported keys in profile", temp, head = """"schemaVersion":2,"id":"t","extra":1""")
        rejects("Unsupported keys in signals.t", """"t":{"property":"ENV_OUTSIDE_TEMPERATURE","units":"celsius"}""")
        // Duplicate JSON keys are refused and not overwritten, and numbers with a leading zero are
        // invalid.
        rejects("Duplicate key", """"t":{"property":"RANGE_REMAINING","property":"RANGE_REMAINING"}""")
        rejects("Invalid number", """"t":{"property":"RANGE_REMAINING","pollMs":01000}""")
        rejects("signals must list 1 to 500", "")
        // wheelSpeed is mapped without gear.
        rejects("wheelSpeed and gear must be mapped together", "$speed,$gear", """"wheelSpeed":"s"""")
        // A raw property id with an m/s unit has no default direction, so it must name one.
        rejects("needs a direction", """"s":{"property":"0x21600002","unit":"m/s"},$gear""", wheel)
        rejects("direction applies to speeds", """"t":{"property":"ENV_OUTSIDE_TEMPERATURE","direction":"unsigned"}""")
        rejects("UNIT_CONVERSION_DUPLICATED_IN_AFFINE", """"t":{"property":"ENV_OUTSIDE_TEMPERATURE","unit":"fahrenheit"}""")
        rejects("enum keys must be integers", """"e":{"property":"0x21600001","enum":{"1":"D"}}""")
        rejects("enum keys must be integers", """"e":{"property":"0x21400001","enum":{"x":"D"}}""")
        rejects("an enum has no unit or scale", """"e":{"property":"0x21400001","unit":"m","enum":{"1":"D"}}""")
        rejects("index is required for vector types", """"v":{"property":"0x21410001"}""")
        // 40,000 ms exceeds the 30,000 ms allowed for outside temperature.
        rejects("allows at most 30000 ms", """"t":{"property":"ENV_OUTSIDE_TEMPERATURE","maxAgeMs":40000}""", """"outsideTemperature":"t"""")
        rejects("Unknown CarPlay value", temp, """"speed":"t"""")
        rejects("names unknown signal", temp, """"outsideTemperature":"x"""")
        // A single signal may feed only one target.
        rejects("feeds more than one CarPlay value", temp, """"outsideTemperature":"t","barometricPressure":"t"""")
        // A range property cannot feed a temperature target.
        rejects("unit convertible to celsius", """"r":{"property":"RANGE_REMAINING"}""", """"outsideTemperature":"r"""")
        rejects("needs a BOOLEAN property or an enum", temp, """"passengerSeatOccupied":"t"""")
        rejects("needs an enum to P/R/N/D", """$speed,"g":{"property":"0x21400003","enum":{"1":"X"}}""", wheel)
    }

    @Test
    fun normalizerChecksTypeIndexEnumInvalidRangeAndConverts() {
        // A FLOAT32 in Fahrenheit with a lower bound of -40, a -999 invalid marker and the
        // temperature target.
        val fahrenheit = ProfileSignal("t", PropertyKey(1), FLOAT32, unit = "fahrenheit", min = -40.0, invalid = setOf(-999.0), target = OUTSIDE_TEMPERATURE)
        fun reason(signal: ProfileSignal, raw: Any?) = VehicleNormalizer.normalize(signal, raw).reason
        // 212 °F converts to 100 °C.
        assertEquals(100.0, VehicleNormalizer.normalize(fahrenheit, 212f).number!!, 1e-9)
        // An Int or null is the wrong type. -999 and NaN are invalid raw values. -41 is below the
        // minimum, and 250 °F (about 121 °C) is out of range although no maximum is given.
        assertEquals(listOf("TYPE_MISMATCH", "TYPE_MISMATCH", "INVALID_RAW_VALUE", "INVALID_RAW_VALUE", "OUT_OF_RANGE", "OUT_OF_RANGE"),
            listOf(21, null, -999f, Float.NaN, -41f, 250f).map { reason(fahrenheit, it) })
        val scaled = ProfileSignal("c", PropertyKey(1), INT32, unit = "celsius", scale = 0.1, offset = -40.0, target = OUTSIDE_TEMPERATURE)
        // 200 × 0.1 − 40 gives −20.
        assertEquals(-20.0, VehicleNormalizer.normalize(scaled, 200).number!!, 1e-9)
        val vector = ProfileSignal("v", PropertyKey(1), PropertyType.INT32_VEC, index = 2, unit = "m", target = ELECTRIC_RANGE)
        // Index 2 takes 3,500 m, reported as 3.5. A two-element vector has no index 2.
        assertEquals(3.5, VehicleNormalizer.normalize(vector, intArrayOf(1, 2, 3_500)).number!!, 1e-9)
        assertEquals("INDEX_OUT_OF_RANGE", reason(vector, intArrayOf(1, 2)))
        val enum = ProfileSignal("g", PropertyKey(1), INT32, enum = mapOf("4" to "P"))
        assertEquals("P", VehicleNormalizer.normalize(enum, 4).token)
        // Value 3 is not in the enum; with an empty enum it is kept only as a raw value.
        assertEquals(listOf("UNKNOWN_ENUM", "RAW_ONLY"), listOf(reason(enum, 3), reason(enum.copy(enum = emptyMap()), 3)))
    }

    @Test
    fun wheelSpeedNeedsAKnownGearAgreeingWithItsSign() {
        // A speed passes as its magnitude when its sign fits the direction and gear (reverse under
        // forward_positive is negative). A conflicting sign, moving in N, any negative unsigned
        // value, an unknown gear, 150.5 or NaN all give null.
        val cases = listOf(
            Triple(3.0, FORWARD_POSITIVE, "D") to 3.0, Triple(-3.0, FORWARD_POSITIVE, "R") to 3.0, Triple(-3.0, FORWARD_NEGATIVE, "D") to 3.0,
            Triple(-3.0, FORWARD_POSITIVE, "D") to null, Triple(3.0, FORWARD_POSITIVE, "N") to null, Triple(0.0, FORWARD_POSITIVE, "P") to 0.0,
            Triple(-1.0, UNSIGNED, "R") to null, Triple(2.0, UNSIGNED, "X") to null, Triple(150.5, UNSIGNED, "D") to null, Triple(Double.NaN, UNSIGNED, "D") to null,
        )
        cases.forEach { (input, expected) -> assertEquals("$input", expected, VehicleNormalizer.wheelMagnitude(input.first, input.second, input.third)) }
    }
}
