/*
 * Holds a value returned by the backend, with its optional event timestamp.
 */
package com.evvelin.xcertplay.vehicle

data class CarPropertyValue(val value: Number, val sourceEventMillis: Long?)
