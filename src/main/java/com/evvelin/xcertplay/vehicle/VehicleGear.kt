/*
 * Transmission gears, each paired with a single-letter code.
 */
package com.evvelin.xcertplay.vehicle

enum class VehicleGear(val letter: Char) {
    PARK('P'),
    REVERSE('R'),
    NEUTRAL('N'),
    DRIVE('D'),
}
