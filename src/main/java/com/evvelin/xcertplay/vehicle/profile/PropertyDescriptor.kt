/*
 * Describes one property's id, names, type, areas, access, change mode and rate bounds.
 */
package com.evvelin.xcertplay.vehicle.profile

data class PropertyDescriptor(
    val propertyId: Int,
    val names: List<String>,
    val type: String,
    val areas: List<Int>,
    val access: Int,
    val changeMode: Int,
    val minimumRateHz: Float?,
    val maximumRateHz: Float?,
) {
    /**
     * True when bit 0x01 of access is set, e.g. access 3 gives true and access 2 gives false.
     */
    val readable: Boolean get() = access and 0x01 != 0
}
