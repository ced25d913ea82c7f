// Not an android.car class: the property table that the android.car stand-in serves. Runs and
// tests set values, configs and denied ids here, and clear it between runs.
package android.car

import android.car.hardware.CarPropertyConfig
import android.car.hardware.CarPropertyValue
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

object CarPropertyTable {
    val values = ConcurrentHashMap<Pair<Int, Int>, CarPropertyValue>()
    val configs = ConcurrentHashMap<Int, CarPropertyConfig>()
    val denied: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Status 0 is available; the timestamp is in elapsed-realtime nanoseconds, as the car service gives it. */
    fun setValue(propertyId: Int, value: Any?, areaId: Int = 0, status: Int = 0, timestampNanos: Long = SystemClock.elapsedRealtimeNanos()) {
        values[propertyId to areaId] = CarPropertyValue(propertyId, areaId, status, timestampNanos, value)
    }

    /** The type defaults to the one the id encodes; access 1 is read, change mode 1 on-change, 2 continuous. */
    fun setConfig(
        propertyId: Int,
        areaIds: IntArray = intArrayOf(0),
        type: Class<*> = typeOf(propertyId),
        access: Int = 1,
        changeMode: Int = 1,
        minSampleRate: Float = 0f,
        maxSampleRate: Float = 0f,
    ) {
        configs[propertyId] = CarPropertyConfig(propertyId, type, areaIds, access, changeMode, minSampleRate, maxSampleRate)
    }

    /** getProperty throws SecurityException for this id. */
    fun deny(propertyId: Int) {
        denied += propertyId
    }

    fun clear() {
        values.clear()
        configs.clear()
        denied.clear()
    }

    private fun typeOf(propertyId: Int): Class<*> = when (propertyId and 0x00FF_0000) {
        0x0020_0000 -> Boolean::class.javaObjectType
        0x0040_0000 -> Int::class.javaObjectType
        0x0041_0000 -> Array<Int>::class.java
        0x0050_0000 -> Long::class.javaObjectType
        0x0051_0000 -> Array<Long>::class.java
        0x0060_0000 -> Float::class.javaObjectType
        0x0061_0000 -> Array<Float>::class.java
        else -> Any::class.java
    }
}
