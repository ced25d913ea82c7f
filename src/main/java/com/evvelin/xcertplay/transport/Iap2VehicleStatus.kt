/*
 * Decides which vehicle-status parameter ids to offer and encodes update frames for them, applying
 * the same validity ranges in both places. capabilities picks ids from the values present now, and
 * update sends only values whose id was both advertised and requested and that still lie in range.
 */
package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import java.io.IOException
import kotlin.math.roundToInt

/** Builds IAP2 vehicle-status messages. */
object Iap2VehicleStatus {
    const val START = 0xA100
    const val UPDATE = 0xA101
    const val STOP = 0xA102

    /** Advertises only parameters whose current values are present and in range. */
    fun capabilities(status: VehicleStatusSnapshot?): Set<Int> = buildSet {
        status?.batteryPercent?.takeIf { it.isFinite() && it in 0.0..100.0 }?.let { add(21) }
        status?.electricRangeKm?.takeIf { it.isFinite() && it in 0.0..65535.0 }?.let { add(11) }
        status?.outsideTemperatureCelsius?.takeIf { it.isFinite() && it in -100.0..100.0 }?.let { add(4) }
        status?.barometricPressureMillibar?.takeIf { it in 1..65535 }?.let { add(18) }
        // Occupancy is advertised whenever it is known, as a boolean has no range to check.
        if (status?.passengerSeatOccupied != null) add(20)
        status?.wipers?.takeIf(VehicleWiperStatus::isValid)?.let { add(17) }
    }

    /** Returns an update frame, or `null` when no reportable value is known. */
    @Throws(IOException::class)
    fun update(
        status: VehicleStatusSnapshot,
        advertised: Set<Int>,
        requested: Set<Int>,
    ): Iap2Frame? {
        // The range check is repeated because this snapshot may differ from the one used to build
        // the advertised set.
        val range = status.electricRangeKm
            ?.takeIf { 11 in advertised && 11 in requested }
            ?.takeIf { it.isFinite() && it in 0.0..65535.0 }
        val battery = status.batteryPercent
            ?.takeIf { 21 in advertised && 21 in requested }
            ?.takeIf { it.isFinite() && it in 0.0..100.0 }
        val temperature = status.outsideTemperatureCelsius
            ?.takeIf { 4 in advertised && 4 in requested }
            ?.takeIf { it.isFinite() && it in -100.0..100.0 }
        val pressure = status.barometricPressureMillibar
            ?.takeIf { 18 in advertised && 18 in requested }
            ?.takeIf { it in 1..65535 }
        val occupied = status.passengerSeatOccupied
            ?.takeIf { 20 in advertised && 20 in requested }
        val wipers = status.wipers?.takeIf { 17 in advertised && 17 in requested }?.takeIf(VehicleWiperStatus::isValid)
        // Returning null lets the caller skip sending an update with no parameters.
        if (range == null && battery == null && temperature == null &&
            pressure == null && occupied == null && wipers == null
        ) return null
        return Iap2BodyBuilder.opaque(UPDATE).apply {
            // Rounded to the nearest whole degree, so -3.6 becomes -4.
            temperature?.let { i16(4, it.roundToInt()) }
            // toInt truncates, so 123.9 km is sent as 123.
            range?.let { u16(11, it.toInt()) }
            wipers?.let { status ->
                group(17) {
                    status.washerOn?.let { bool(0, it) }
                    status.wipeDurationMillis?.let { u16(1, it) }
                    status.waitDurationMillis?.let { u32(2, it) }
                }
            }
            pressure?.let { u16(18, it) }
            occupied?.let { bool(20, it) }
            // Sent in thousandths of a percent: 87.5 becomes 87500.
            battery?.let { u32(24, (it * 1_000.0).roundToInt().toLong()) }
        }.build()
    }
}
