/*
 * Holds one cached property value, stamped with the store's clock and a source label.
 */
package com.evvelin.xcertplay.vehicle

data class CarPropertyReading(
    val propertyId: Int,
    val value: Number,
    val elapsedRealtimeMillis: Long,
    val origin: String,
    val sourceEventMillis: Long? = null,
)
