/*
 * Tests how vehicle data travels on the iAP2 link. Iap2VehicleStatus advertises only values in
 * range and sends those both advertised and requested. Iap2VehicleStatusReporter handles start and
 * stop messages and resends every 30 s on an injected clock. Iap2LocationSubscription passes NMEA
 * sentences by requested type, interval and change, and NmeaLocationEncoder formats them.
 * VehicleDataConfig hides fix fields of features that are off.
 */
package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.vehicle.VehicleDataConfig
import com.evvelin.xcertplay.vehicle.VehicleDataFeature.ALTITUDE
import com.evvelin.xcertplay.vehicle.VehicleDataFeature.PRECISE_POSITIONING
import com.evvelin.xcertplay.vehicle.VehicleGear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Vehicle status and location as they go on the iAP2 link. */
class VehicleLinkRulesTest {
    @Test
    fun statusAdvertisesAndSendsOnlyInRangeRequestedValuesRounded() {
        // 100.5 %, NaN, 100.4 °C, zero pressure, no flag and a wiper with only a duration: none of
        // these qualifies, so nothing is advertised.
        val out = VehicleStatusSnapshot(100.5, Double.NaN, 100.4, 0, null, VehicleWiperStatus(wipeDurationMillis = 70_000))
        assertEquals(emptySet<Int>(), Iap2VehicleStatus.capabilities(out))
        val status = VehicleStatusSnapshot(87.25, 12.9, -3.6, 1013, true, VehicleWiperStatus(true, 1200, 70_000L))
        val all = Iap2VehicleStatus.capabilities(status)
        // Every field is usable here, so all six ids are advertised.
        assertEquals(setOf(21, 11, 4, 18, 20, 17), all)
        // Requests everything except 20. The battery, requested as 21, comes back as parameter 24.
        val sent = Iap2BodyReader.of(Iap2VehicleStatus.update(status, all, setOf(4, 11, 17, 18, 21))!!).list()
        // -3.6 °C rounds to -4 (i16), 12.9 km truncates to 12, 87.25 % is sent as 87250; 20 is not requested.
        assertEquals(mapOf(4 to 0xFFFCL, 11 to 12L, 18 to 1013L, 24 to 87_250L), sent.filter { it.id != 17 }.associate { it.id to Iap2BodyReader.number(it) })
        // Wiper group 17 nests its flag as 1, then 1,200 and 70,000.
        assertEquals(listOf(1L, 1200L, 70_000L), Iap2BodyReader(sent.single { it.id == 17 }.payload).list().map(Iap2BodyReader::number))
        // Not requested, or out of range by send time: no frame at all.
        assertNull(Iap2VehicleStatus.update(VehicleStatusSnapshot(outsideTemperatureCelsius = 20.0), setOf(4), setOf(11)))
        assertNull(Iap2VehicleStatus.update(VehicleStatusSnapshot(batteryPercent = 50.0), setOf(21), setOf(4)))
        assertNull(Iap2VehicleStatus.update(VehicleStatusSnapshot(outsideTemperatureCelsius = 120.0), setOf(4), setOf(4)))
    }

    /**
     * The reporter's clock is the clock variable, and only id 4 is advertised.
     */
    @Test
    fun reporterSendsAtStartThenEvery30sUntilStopOrAMalformedStart() {
        val changes = mutableListOf<Boolean>()
        val provider = object : VehicleStatusProvider {
            override fun snapshot() = VehicleStatusSnapshot(outsideTemperatureCelsius = 20.0)
            override fun awaitSnapshot(timeoutMillis: Long) = snapshot()
            override fun onSubscriptionChanged(active: Boolean) { changes += active }
            override fun close() = Unit
        }
        var clock = 0L
        val reporter = Iap2VehicleStatusReporter(provider, setOf(4)) { clock }
        val sent = mutableListOf<Iap2Frame>()
        // Sends a START message with the given body, collecting every outgoing frame in sent.
        fun start(body: Iap2BodyBuilder.() -> Unit) = reporter.handle(Iap2BodyBuilder.opaque(Iap2VehicleStatus.START).apply(body).build(), sent::add)
        // A valid start subscribes, tells the provider, and sends one update at once.
        assertTrue(start { none(4) })
        assertEquals(listOf(true), changes)
        // While subscribed, the poll wait is cut to the 30 s resend interval.
        assertEquals(30_000L, reporter.pollTimeout(60_000L))
        // At 29,999 ms nothing is due yet; at 30,000 the second update goes out.
        clock = 29_999; reporter.tick(sent::add)
        assertEquals(1, sent.size)
        clock = 30_000; reporter.tick(sent::add)
        assertEquals(2, sent.size)
        // A request parameter with a payload is malformed: the subscription ends, the frame counts as handled.
        assertTrue(start { u8(4, 1) })
        // A START too short to parse is also handled. Being already unsubscribed, it does not
        // notify the provider again.
        assertTrue(reporter.handle(Iap2Frame(Iap2VehicleStatus.START, byteArrayOf(0, 9)), sent::add))
        clock = 90_000; reporter.tick(sent::add)
        assertEquals(listOf(true, false), changes)
        assertEquals(2, sent.size)
        // With no subscription the caller's timeout passes through unchanged.
        assertEquals(60_000L, reporter.pollTimeout(60_000L))
        assertTrue(start { none(4) })
        assertTrue(reporter.handle(Iap2BodyBuilder.opaque(Iap2VehicleStatus.STOP).build(), sent::add))
        // STOP unsubscribes, while an unrelated message id is not handled (false).
        assertFalse(reporter.handle(Iap2BodyBuilder.opaque(0x5000).build(), sent::add))
        assertEquals(listOf(true, false, true, false), changes)
        assertEquals(3, sent.size)
    }

    @Test
    fun locationSubscriptionKeepsIntervalsDropsRepeatsAndPassesPascd() {
        var t = 0L
        // The subscription reads time from t.
        val s = Iap2LocationSubscription { t }
        // A null value makes an empty parameter; otherwise the value is sent as a u32.
        fun request(vararg fields: Pair<Int, Int?>) = s.request(Iap2BodyBuilder.opaque(0xFFFA).apply {
            fields.forEach { (id, value) -> if (value == null) none(id) else u32(id, value.toLong()) }
        }.build())
        // Offers one GGA, one RMC and one PASCD sentence in a single chunk.
        fun send(gga: Int, rmc: Int) = s.filter("\$GPGGA,$gga\r\n\$GPRMC,$rmc\r\n\$PASCD,0\r\n")
        // A sentence-type id with a value is refused, as is an interval id without one, or id 5
        // alone. A refused request leaves nothing due.
        assertFalse(request(1 to 5))
        assertFalse(request(1 to null, 32769 to null))
        assertFalse(request(5 to null))
        assertNull(s.millisUntilDue())
        // GGA every 2 s (the larger of two), the rest on the 500 ms message interval.
        assertTrue(request(1 to null, 2 to null, 4 to null, 0 to 500, 32769 to 1500, 32769 to 2000))
        // The first chunk passes whole, and the next check is due 500 ms later.
        assertEquals("\$GPGGA,1\r\n\$GPRMC,1\r\n\$PASCD,0\r\n", send(1, 1))
        assertEquals(500L, s.millisUntilDue())
        // At 400 ms no interval has passed, so nothing is returned.
        t = 400; assertNull(send(2, 2))
        // RMC is due but repeats the last sent content, so it is dropped. PASCD passes anyway.
        t = 600; assertEquals("\$PASCD,0\r\n", send(1, 1))
        // RMC has changed, so it goes out, while GGA's 2 s interval has not yet passed.
        t = 1200; assertEquals("\$GPRMC,2\r\n\$PASCD,0\r\n", send(2, 2))
        // GGA is now due with new content, and the unchanged RMC is dropped.
        t = 2000; assertEquals("\$GPGGA,2\r\n\$PASCD,0\r\n", send(2, 2))
        // Intervals under 100 ms are raised to 100 ms.
        assertTrue(request(1 to null, 0 to 10))
        assertEquals("\$GPGGA,1\r\n", send(1, 1))
        // 50 ms after the last GGA is under the 100 ms floor; at 100 ms it goes out.
        t = 2050; assertNull(send(2, 2))
        t = 2100; assertEquals("\$GPGGA,2\r\n", send(2, 2))
    }

    @Test
    fun nmeaSentencesCarryChecksumsAndLeaveUnknownFieldsEmpty() {
        // Time is shown in UTC as hhmmss with hundredths, so .123 s becomes .12, and RMC carries
        // the ddmmyy date. Each sentence ends with the NMEA checksum, the XOR of the characters
        // between '$' and '*'.
        val time = 1_700_000_000_123L
        // -33.8688 becomes 33° 52.1280' S (0.8688 × 60). GGA altitude 30.0 is 50 minus the 20 m
        // geoid separation, and 10 m/s shows as 19.4 knots.
        assertEquals(
            "\$GPGGA,221320.12,3352.1280,S,15112.5580,E,2,07,0.8,30.0,M,20.0,M,,*4D\r\n" +
                "\$GPRMC,221320.12,A,3352.1280,S,15112.5580,E,19.4,90.0,141123,,,A*43\r\n",
            NmeaLocationEncoder.encode(CarPlayLocationFix(-33.8688, 151.2093, time, 50.0, 10.0, 90.0, 4.0, 2, 7, 20.0)),
        )
        // 10.999999999 rounds to 1100.0000 and not to 60 minutes. With no fix quality the GGA
        // quality defaults to 1, and unknown fields stay empty.
        assertEquals(
            "\$GPGGA,221320.12,1100.0000,N,00030.0000,W,1,,,,,,,,*60\r\n" +
                "\$GPRMC,221320.12,A,1100.0000,N,00030.0000,W,,,141123,,,A*48\r\n",
            NmeaLocationEncoder.encode(CarPlayLocationFix(10.999999999, -0.5, time)),
        )
        // A timestamp of 12,345 ms is shown as 12.345 s, reverse gear as R and 3.5 as 3.50.
        assertEquals("\$PASCD,12.345,C,R,0,1,0.000,3.50*50\r\n", NmeaLocationEncoder.pascd(VehicleSpeedReading(12_345L, 3.5, VehicleGear.REVERSE)))
    }

    @Test
    fun locationFilterDropsFieldsOfFeaturesThatAreOff() {
        val fix = CarPlayLocationFix(1.0, 2.0, 3L, 4.0, 5.0, 6.0, 7.0, 2, 8, 9.0)
        // By default fix quality, satellite count and geoid separation are hidden. Precise
        // positioning keeps them all, and turning altitude off drops altitude and geoid
        // separation.
        assertEquals(fix.copy(fixQuality = null, satellitesUsed = null, geoidSeparationMeters = null), VehicleDataConfig().filter(fix))
        val precise = VehicleDataConfig().with(PRECISE_POSITIONING, true)
        assertEquals(fix, precise.filter(fix))
        assertEquals(fix.copy(altitudeMeters = null, geoidSeparationMeters = null), precise.with(ALTITUDE, false).filter(fix))
    }
}
