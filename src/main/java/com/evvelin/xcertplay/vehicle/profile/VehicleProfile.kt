/*
 * Lists one vehicle's signals and which signal id feeds each CarPlay target.
 */
package com.evvelin.xcertplay.vehicle.profile

data class VehicleProfile(
    val id: String,
    val name: String,
    val signals: List<ProfileSignal>,
    val carplay: Map<CarPlayTarget, String>,
    val notes: String = "",
    val androidSdk: Int? = null,
    val servicePackage: String? = null,
    val requires: List<PropertyKey> = emptyList(),
) {
    /**
     * Null when the target is unmapped or no signal has that id.
     */
    fun signal(target: CarPlayTarget): ProfileSignal? = carplay[target]?.let { id -> signals.firstOrNull { it.id == id } }
}
