// Stand-in for Android Automotive's android.car.hardware.CarPropertyValue: one property reading.
package android.car.hardware

/** timestamp is in nanoseconds. */
class CarPropertyValue(
    val propertyId: Int,
    val areaId: Int,
    val status: Int,
    val timestamp: Long,
    val value: Any?,
)
