/*
 * Holds the settings for one vehicle property reading: the property and area it reads, its value
 * type, a display name (the id unless set), and optional scaling, limits, enum labels and timing.
 */
package com.evvelin.xcertplay.vehicle.profile

/**
 * Defaults are a 1,000 ms poll, a 30,000 ms maximum age, scale 1.0 and offset 0.0.
 */
data class ProfileSignal(
    val id: String,
    val key: PropertyKey,
    val type: PropertyType,
    val index: Int? = null,
    val name: String = id,
    val note: String = "",
    val unit: String? = null,
    val scale: Double = 1.0,
    val offset: Double = 0.0,
    val enum: Map<String, String> = emptyMap(),
    val direction: SpeedDirection? = null,
    val pollMillis: Long = 1_000L,
    val maxAgeMillis: Long = 30_000L,
    val min: Double? = null,
    val max: Double? = null,
    val invalid: Set<Double> = emptySet(),
    val ignoreStatus: Boolean = false,
    val target: CarPlayTarget? = null,
)
