/*
 * Holds one optional reading for each vehicle field. Every field defaults to null, so a snapshot
 * can carry any subset of readings.
 */
package com.evvelin.xcertplay.transport

data class VehicleStatusSnapshot(
    val batteryPercent: Double? = null,
    val electricRangeKm: Double? = null,
    val outsideTemperatureCelsius: Double? = null,
    val barometricPressureMillibar: Int? = null,
    val passengerSeatOccupied: Boolean? = null,
    val wipers: VehicleWiperStatus? = null,
)
