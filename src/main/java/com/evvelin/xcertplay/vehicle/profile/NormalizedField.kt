/*
 * Carries one target's normalized number, text token, or reason.
 */
package com.evvelin.xcertplay.vehicle.profile

data class NormalizedField(
    val number: Double? = null,
    val token: String? = null,
    val reason: String? = null,
)
