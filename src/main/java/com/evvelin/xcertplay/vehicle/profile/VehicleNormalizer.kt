/*
 * Turns raw vehicle HAL samples into normalized fields and checks wheel speed against the gear.
 * normalize checks the sample against the signal's declared type and picks a vector component
 * through scalar. It then maps booleans and integers through the enum table, or applies scale,
 * offset, range limits and unit conversion. Each rejection returns a NormalizedField carrying a
 * reason code. wheelMagnitude stands apart and returns a nonnegative magnitude or null.
 */
package com.evvelin.xcertplay.vehicle.profile

/** Sample validation, enum recognition, scaling and unit conversion all live here. */
object VehicleNormalizer {
    /**
     * Null for non-finite speed, magnitude above 150 or a gear outside CarPlayTarget.gears;
     * unsigned speeds pass only when nonnegative, and zero passes in any listed gear.
     */
    fun wheelMagnitude(speed: Double, direction: SpeedDirection, gear: String): Double? {
        if (!speed.isFinite() || kotlin.math.abs(speed) > 150.0 || gear !in CarPlayTarget.gears) {
            return null
        }
        if (direction == SpeedDirection.UNSIGNED) {
            return speed.takeIf { it >= 0.0 }
        }
        if (speed == 0.0) {
            return 0.0
        }
        if (gear != "R" && gear != "D") {
            return null
        }
        // A reverse/forward decision needs both a signed speed direction and a gear signal.
        val forward = if (direction == SpeedDirection.FORWARD_POSITIVE) speed > 0.0 else speed < 0.0
        // Example: FORWARD_POSITIVE with speed -3.0 gives forward false, so gear "R" returns 3.0
        // and gear "D" returns null.
        if (forward != (gear == "D")) {
            return null
        }
        return kotlin.math.abs(speed)
    }

    /**
     * An empty Array<*> satisfies every vector type, since all() is true on no elements.
     */
    private fun matches(type: PropertyType, value: Any?): Boolean =
        when (type) {
            PropertyType.BOOLEAN -> value is Boolean
            PropertyType.INT32 -> value is Int
            PropertyType.INT64 -> value is Long
            PropertyType.FLOAT32 -> value is Float
            PropertyType.INT32_VEC -> value is IntArray || (value is Array<*> && value.all { it is Int })
            PropertyType.INT64_VEC -> value is LongArray || (value is Array<*> && value.all { it is Long })
            PropertyType.FLOAT32_VEC -> value is FloatArray ||
                (value is Array<*> && value.all { it is Float })
        }

    /**
     * A null here, from an index past the end or a non-array value, becomes INDEX_OUT_OF_RANGE in
     * normalize.
     */
    private fun element(value: Any?, index: Int): Any? =
        when (value) {
            is IntArray -> value.getOrNull(index)
            is LongArray -> value.getOrNull(index)
            is FloatArray -> value.getOrNull(index)
            is Array<*> -> value.getOrNull(index)
            else -> null
        }

    /** A raw HAL sample; a vector signal takes its component by explicit index and is never read as one scalar. */
    fun scalar(signal: ProfileSignal, raw: Any?): Any? {
        val index = signal.index
        return if (raw != null && index != null) element(raw, index) else raw
    }

    /** The config declares the protocol format explicitly; raw must match the signal's declared type. */
    fun normalize(signal: ProfileSignal, raw: Any?): NormalizedField {
        if (raw == null || !matches(signal.type, raw)) {
            return NormalizedField(null, null, "TYPE_MISMATCH")
        }
        val rawValue = scalar(signal, raw) ?: return NormalizedField(null, null, "INDEX_OUT_OF_RANGE")
        if (rawValue is Boolean) {
            // Booleans skip the invalid, scale and range checks; enum keys are "true" and "false".
            if (signal.enum.isEmpty()) return NormalizedField(token = rawValue.toString())
            return signal.enum[rawValue.toString()]
                ?.let { NormalizedField(token = it) }
                ?: NormalizedField(null, null, "UNKNOWN_ENUM")
        }
        val number = (rawValue as Number).toDouble()
        // Invalid markers are compared with the raw number, before scale and offset.
        if (!number.isFinite() || number in signal.invalid) {
            return NormalizedField(null, null, "INVALID_RAW_VALUE")
        }
        if (signal.enum.isNotEmpty()) {
            // Enum keys are looked up by rawValue.toString(), so an integer 2 finds "2".
            if (rawValue is Float) return NormalizedField(null, null, "ENUM_REQUIRES_INTEGER")
            return signal.enum[rawValue.toString()]
                ?.let { NormalizedField(token = it) }
                ?: NormalizedField(null, null, "UNKNOWN_ENUM")
        }
        val rawUnit = signal.unit ?: return NormalizedField(null, null, "RAW_ONLY")
        // Example: raw 1234 with scale 0.1 and offset -40 gives 83.4.
        val physical = number * signal.scale + signal.offset
        if (!physical.isFinite()) {
            return NormalizedField(null, null, "TRANSFORM_OVERFLOW")
        }
        // min and max bound the value before unit conversion; target.range bounds the converted
        // value.
        if (signal.min?.let { physical < it } == true || signal.max?.let { physical > it } == true) {
            return NormalizedField(null, null, "OUT_OF_RANGE")
        }
        val target = signal.target ?: return NormalizedField(physical)
        val targetUnit = target.unit ?: rawUnit
        val converted = VehicleUnits.convert(physical, rawUnit, targetUnit)
        if (!converted.isFinite() || target.range?.contains(converted) == false) {
            return NormalizedField(null, null, "OUT_OF_RANGE")
        }
        return NormalizedField(converted)
    }

}
