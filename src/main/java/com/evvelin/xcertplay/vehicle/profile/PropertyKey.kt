/*
 * Identifies a property by its id and area, with the area defaulting to 0.
 */
package com.evvelin.xcertplay.vehicle.profile

data class PropertyKey(val propertyId: Int, val areaId: Int = 0)
