/*
 * Holds the known property descriptors plus an optional error message.
 */
package com.evvelin.xcertplay.vehicle.profile

data class PropertyCatalog(
    val properties: List<PropertyDescriptor>,
    val error: String? = null,
)
