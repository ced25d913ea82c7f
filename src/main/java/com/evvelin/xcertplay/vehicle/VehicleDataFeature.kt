/*
 * Lists the data toggles a user can switch, each with display text, whether it starts on, and
 * whether its data must come from the vehicle. VehicleDataConfig builds its default set from
 * defaultEnabled and filters location fields by the first five entries only.
 */
package com.evvelin.xcertplay.vehicle

/** User-visible vehicle/GPS data toggles. */
enum class VehicleDataFeature(
    val label: String,
    val description: String,
    val defaultEnabled: Boolean,
    val fromVehicle: Boolean = false,
) {
    ALTITUDE(
        label = "GPS altitude",
        description = "Altitude in GGA, when available",
        defaultEnabled = true,
    ),
    GPS_SPEED(
        label = "GPS speed",
        description = "Ground speed in RMC; independent of wheel speed",
        defaultEnabled = true,
    ),
    COURSE(
        label = "GPS course",
        description = "Direction of travel in RMC, when available",
        defaultEnabled = true,
    ),
    ACCURACY(
        label = "GPS accuracy",
        description = "Approximate HDOP from Android horizontal accuracy",
        defaultEnabled = true,
    ),
    /**
     * Turning this off in filter also clears geoid separation, even while ALTITUDE stays on.
     */
    PRECISE_POSITIONING(
        label = "Precise positioning information",
        description = "Real GGA fix quality, satellites used and sea-level altitude; any value Android cannot give falls back on its own",
        defaultEnabled = false,
    ),
    /**
     * Entries from here down are not read by VehicleDataConfig.filter.
     */
    WHEEL_SPEED(
        label = "Wheel speed & gear",
        description = "PASCD dead reckoning; needs a source with wheel speed and gear",
        defaultEnabled = false,
        fromVehicle = true,
    ),
    EV_STATUS(
        label = "EV battery & range",
        description = "VehicleStatusUpdate; needs a source with battery or range",
        defaultEnabled = false,
        fromVehicle = true,
    ),
    OUTSIDE_TEMPERATURE(
        label = "Outside temperature",
        description = "VehicleStatusUpdate; needs a source with outside temperature",
        defaultEnabled = false,
        fromVehicle = true,
    ),
    BAROMETRIC_PRESSURE(
        label = "Barometric pressure",
        description = "VehicleStatusUpdate in millibar; needs a source with pressure",
        defaultEnabled = false,
        fromVehicle = true,
    ),
    PASSENGER_SEAT(
        label = "Passenger occupancy",
        description = "VehicleStatusUpdate; needs a source with passenger seat occupancy",
        defaultEnabled = false,
        fromVehicle = true,
    ),
    WIPERS(
        label = "Wiper timing",
        description = "VehicleStatusUpdate; needs a source with washer or wipe timing",
        defaultEnabled = false,
        fromVehicle = true,
    ),
}
