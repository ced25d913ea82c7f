/*
 * Carries one raw property reading with its status and timestamps; eventMillis may be absent.
 */
package com.evvelin.xcertplay.vehicle.profile

data class RawPropertySample(
    val key: PropertyKey,
    val value: Any?,
    val status: Int,
    val eventMillis: Long?,
    val observedMillis: Long,
)
