// Stand-in for Android Automotive's android.car.hardware.CarPropertyConfig: one property's configuration.
package android.car.hardware

class CarPropertyConfig(
    val propertyId: Int,
    val propertyType: Class<*>,
    val areaIds: IntArray,
    val access: Int,
    val changeMode: Int,
    val minSampleRate: Float,
    val maxSampleRate: Float,
) {
    /** Area type GLOBAL (0x01000000 in the id). */
    val isGlobalProperty: Boolean get() = propertyId and 0x0F00_0000 == 0x0100_0000
}
