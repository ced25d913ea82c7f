package com.evvelin.xcertplay.transport

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong

/** Writes fixes and wheel speed as NMEA 0183 sentences, each ending in CRLF. */
object NmeaLocationEncoder {
    /** Metres of position error per unit of HDOP, used to approximate HDOP from Android's accuracy. */
    private const val UERE_METERS = 5.0
    private const val KNOTS_PER_METER_PER_SECOND = 3600.0 / 1852.0

    /** `$GPGGA` then `$GPRMC`; a null field is left empty, except fix quality, which defaults to 1. */
    fun encode(fix: CarPlayLocationFix): String {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).apply { timeInMillis = fix.utcTimeMillis }
        val time = format("%02d%02d%02d.%02d", utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), utc.get(Calendar.MILLISECOND) / 10)
        val date = format("%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100)
        val latitude = coordinate(fix.latitude, 2) + "," + if (fix.latitude < 0) "S" else "N"
        val longitude = coordinate(fix.longitude, 3) + "," + if (fix.longitude < 0) "W" else "E"
        // GGA altitude is above sea level: the ellipsoid height less the geoid separation, when known.
        val altitude = fix.altitudeMeters?.let { number(it - (fix.geoidSeparationMeters ?: 0.0), 1) + ",M" } ?: ","
        val gga = listOf(
            "GPGGA", time, latitude, longitude, (fix.fixQuality ?: 1).toString(), fix.satellitesUsed?.let { format("%02d", it) }.orEmpty(),
            fix.accuracyMeters?.let { number(it / UERE_METERS, 1) }.orEmpty(), altitude,
            fix.geoidSeparationMeters?.let { number(it, 1) + ",M" } ?: ",", "", "",
        )
        val rmc = listOf(
            "GPRMC", time, "A", latitude, longitude,
            fix.speedMetersPerSecond?.let { number(it * KNOTS_PER_METER_PER_SECOND, 1) }.orEmpty(),
            fix.bearingDegrees?.let { number(it, 1) }.orEmpty(), date, "", "", "A",
        )
        return sentence(gga.joinToString(",")) + sentence(rmc.joinToString(","))
    }

    /**
     * One `$PASCD` dead-reckoning sentence: event time in seconds, sensor type C, the gear letter as
     * transmission state, no slip, one sample at offset 0 with the speed in m/s.
     */
    fun pascd(reading: VehicleSpeedReading): String = sentence(
        listOf(
            "PASCD", number(reading.eventMillis / 1000.0, 3), "C", reading.gear.letter.toString(), "0", "1",
            "0.000", number(reading.metersPerSecond, 2),
        ).joinToString(","),
    )

    /** `$body*hh` + CRLF, where hh is the XOR of every character of body in upper-case hex. */
    private fun sentence(body: String): String =
        "$" + body + "*" + format("%02X", body.fold(0) { sum, char -> sum xor char.code }) + "\r\n"

    /** ddmm.mmmm (or dddmm.mmmm), rounded on whole ten-thousandths of a minute so 59.99999 carries. */
    private fun coordinate(degrees: Double, degreeDigits: Int): String {
        val units = (abs(degrees) * 600_000).roundToLong()
        val minutes = units % 600_000
        return format("%0${degreeDigits}d%02d.%04d", units / 600_000, minutes / 10_000, minutes % 10_000)
    }

    private fun number(value: Double, decimals: Int) = format("%.${decimals}f", value)

    private fun format(pattern: String, vararg args: Any) = String.format(Locale.US, pattern, *args)
}
