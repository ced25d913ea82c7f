// Stand-in for Android Automotive's android.car.hardware.property.CarPropertyManager; reads CarPropertyTable.
package android.car.hardware.property

import android.car.CarPropertyTable
import android.car.hardware.CarPropertyConfig
import android.car.hardware.CarPropertyValue

class CarPropertyManager {
    /** Throws SecurityException for a denied id and IllegalArgumentException for a property/area not in the table. */
    fun getProperty(propertyId: Int, areaId: Int): CarPropertyValue {
        if (propertyId in CarPropertyTable.denied) throw SecurityException("Permission denied for property 0x${propertyId.toString(16)}")
        return CarPropertyTable.values[propertyId to areaId]
            ?: throw IllegalArgumentException("Unsupported property 0x${propertyId.toString(16)} area 0x${areaId.toString(16)}")
    }

    fun getPropertyList(): List<CarPropertyConfig> = CarPropertyTable.configs.values.toList()
}
