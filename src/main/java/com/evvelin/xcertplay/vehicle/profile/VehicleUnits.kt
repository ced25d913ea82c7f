/*
 * Converts numbers between named units by mapping each unit linearly onto a base unit of its
 * dimension and then back out. The spec table is the only source of units, and both public methods
 * throw IllegalArgumentException for names missing from it.
 */
package com.evvelin.xcertplay.vehicle.profile

internal object VehicleUnits {
    fun dimension(unit: String): String = requireNotNull(specs[unit]) { "Unknown unit: $unit" }.dimension

    fun convert(value: Double, from: String, to: String): Double {
        val source = requireNotNull(specs[from]) { "Unknown unit: $from" }
        val target = requireNotNull(specs[to]) { "Unknown unit: $to" }
        require(source.dimension == target.dimension) { "Incompatible units: $from → $to" }
        // This check runs only after both lookups, so an unknown name still throws even when from
        // and to are the same.
        if (from == to) return value
        // Example: 300 kelvin becomes 300 × 1 − 273.15 = 26.85 in the celsius base, which is then
        // divided by the celsius factor of 1.
        return (value * source.factor + source.offset - target.offset) / target.factor
    }

    private class Spec(val dimension: String, val factor: Double, val offset: Double = 0.0)
    private val specs = buildMap {
        put("percent", Spec("fraction", 0.01)); put("ratio", Spec("fraction", 1.0))
        put("m", Spec("length", 1.0)); put("km", Spec("length", 1000.0)); put("mi", Spec("length", 1609.344))
        put("m/s", Spec("speed", 1.0)); put("km/h", Spec("speed", 1000.0 / 3600.0)); put("mph", Spec("speed", 0.44704))
        put("celsius", Spec("temperature", 1.0)); put("kelvin", Spec("temperature", 1.0, -273.15))
        put("fahrenheit", Spec("temperature", 5.0 / 9.0, -17.77777777777778))
        put("Pa", Spec("pressure", 1.0)); put("hPa", Spec("pressure", 100.0)); put("mbar", Spec("pressure", 100.0))
        put("kPa", Spec("pressure", 1000.0)); put("psi", Spec("pressure", 6_894.757293168))
        put("ms", Spec("time", 0.001)); put("s", Spec("time", 1.0))
        put("Wh", Spec("energy", 1.0)); put("kWh", Spec("energy", 1000.0))
    }
}
