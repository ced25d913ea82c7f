/*
 * Formats vehicle signal values for diagnostic display, showing the scaled source value beside the
 * normalized wire value or noting the transform that a profile signal applies.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.vehicle.profile.CarPlayTarget
import com.evvelin.xcertplay.vehicle.profile.NormalizedField
import com.evvelin.xcertplay.vehicle.profile.ProfileSignal
import com.evvelin.xcertplay.vehicle.profile.VehicleNormalizer

import java.util.Locale

/** Renders diagnostic values as they move between vehicle and CarPlay scales. */
object VehicleDiagnosticText {
  fun number(value: Double, unit: String?): String {
    // Rounds to three decimals, then strips trailing zeros and a dangling point, so 2.5 becomes
    // "2.500" and then "2.5", and 4.0 becomes "4".
    val compact = "%.3f".format(Locale.US, value).trimEnd('0').trimEnd('.')
    return "$compact${unit?.let { " $it" }.orEmpty()}"
  }

  fun converted(signal: ProfileSignal, rawValue: Any?, normalized: NormalizedField): String {
    val source = VehicleNormalizer.scalar(signal, rawValue) as? Number
    // Applies the signal's linear map; for example, raw 150 with scale 0.1 and offset -40 gives
    // -25.0.
    val transformed = source?.let { it.toDouble() * signal.scale + signal.offset }
    val wire = normalized.number
    val token = normalized.token
    val sourceUnit = signal.unit
    val targetUnit = signal.target?.unit ?: sourceUnit

    // Both sides are shown only when the units differ. Otherwise the wire value wins, then the
    // token, then the unconverted source value for non-enum signals, and finally a dash.
    return when {
      wire != null && transformed != null && sourceUnit != null && targetUnit != null &&
        sourceUnit != targetUnit ->
        "${number(transformed, sourceUnit)} = ${number(wire, targetUnit)}"
      wire != null -> number(wire, targetUnit)
      token != null -> token
      transformed != null && signal.enum.isEmpty() ->
        "${number(transformed, sourceUnit)} (source unit, not converted)"
      else -> "—"
    }
  }

  fun transform(signal: ProfileSignal, rawValue: Any?): String? {
    val source = VehicleNormalizer.scalar(signal, rawValue)
    return when {
      // The raw-formula hint appears only when scale or offset differs from the identity.
      source is Number && (signal.scale != 1.0 || signal.offset != 0.0) ->
        "   ← raw $source × ${signal.scale} + ${signal.offset}"
      source == null && signal.unit != null -> "   ← declared unit ${signal.unit}"
      else -> null
    }
  }
}
