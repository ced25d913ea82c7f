/*
 * Names each speed sign convention with a string key, which of() uses for reverse lookup.
 */
package com.evvelin.xcertplay.vehicle.profile

enum class SpeedDirection(val key: String) {
    UNSIGNED("unsigned"),
    FORWARD_POSITIVE("forwardPositive"),
    FORWARD_NEGATIVE("forwardNegative");
    /**
     * Returns null when no key matches exactly; the comparison is case-sensitive.
     */
    companion object { fun of(key: String): SpeedDirection? = entries.firstOrNull { it.key == key } }
}
