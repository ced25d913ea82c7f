/*
 * STAND-IN for Android Automotive's car service. Robolectric's android-all already carries the
 * android.car client library that AndroidCarPropertyBackend reaches by reflection, so the stand-in
 * sits behind it: these shadows of Car and CarPropertyManager connect at once and answer
 * getProperty / getPropertyList from [CarPropertyTable], which runs and tests set.
 */
package com.evvelin.xcertplay.standin

import android.car.Car
import android.car.hardware.CarPropertyConfig
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyManager
import android.car.hardware.property.ICarProperty
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Binder
import android.os.SystemClock
import com.android.car.internal.ICarBase
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.ConcurrentHashMap

/** The car's properties: values with status and event time, configurations, and ids the app may not read. */
object CarPropertyTable {
    val values = ConcurrentHashMap<Pair<Int, Int>, CarPropertyValue<*>>()
    val configs = ConcurrentHashMap<Int, CarPropertyConfig<*>>()
    val denied: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Status 0 is available; the timestamp is in elapsed-realtime nanoseconds, as the car service gives it. */
    fun setValue(propertyId: Int, value: Any?, areaId: Int = 0, status: Int = 0, timestampNanos: Long = SystemClock.elapsedRealtimeNanos()) {
        values[propertyId to areaId] = CarPropertyValue(propertyId, areaId, status, timestampNanos, value)
    }

    /** Access 1 is read; change mode 1 on-change, 2 continuous. The type is the one the id encodes. */
    fun setConfig(propertyId: Int, areaIds: IntArray = intArrayOf(0), access: Int = 1, changeMode: Int = 1, maxSampleRate: Float = 0f) {
        val type: Class<*> = when (propertyId and 0x00FF_0000) {
            0x0020_0000 -> Boolean::class.javaObjectType
            0x0040_0000 -> Int::class.javaObjectType
            0x0050_0000 -> Long::class.javaObjectType
            0x0060_0000 -> Float::class.javaObjectType
            else -> IntArray::class.java
        }
        // VHAL area bits (0x01 global, 0x03 window, 0x05 seat, ...) to Car's VehicleAreaType.
        val areaType = mapOf(1 to 0, 3 to 2, 4 to 5, 5 to 3, 6 to 4, 7 to 6)[(propertyId ushr 24) and 0x0F] ?: 0
        configs[propertyId] = CarPropertyConfig.newBuilder(type, propertyId, areaType).addAreas(areaIds)
            .setAccess(access).setChangeMode(changeMode).setMaxSampleRate(maxSampleRate).build()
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
}

@Implements(Car::class)
class CarServiceShadow {
    @RealObject
    private lateinit var real: Car

    @Implementation
    protected fun connect() {
        connections.remove(real)?.onServiceConnected(ComponentName("com.android.car", "com.android.car.CarService"), Binder())
    }

    @Implementation
    protected fun disconnect() = Unit

    @Implementation
    protected fun getCarManager(name: String): Any? = if (name != Car.PROPERTY_SERVICE) null else
        ReflectionHelpers.callConstructor(
            CarPropertyManager::class.java,
            ClassParameter.from(ICarBase::class.java, real),
            ClassParameter.from(ICarProperty::class.java, null),
        )

    companion object {
        private val connections = ConcurrentHashMap<Car, ServiceConnection>()

        @JvmStatic
        @Implementation
        fun createCar(context: Context, connection: ServiceConnection): Car =
            Car(context, null, null).also { connections[it] = connection }
    }
}

@Implements(CarPropertyManager::class)
class CarPropertyServiceShadow {
    @Implementation
    protected fun __constructor__(car: ICarBase, service: ICarProperty?) = Unit

    @Implementation
    protected fun getPropertyList(): List<CarPropertyConfig<*>> = CarPropertyTable.configs.values.toList()

    @Implementation
    protected fun getProperty(propertyId: Int, areaId: Int): CarPropertyValue<*> {
        if (propertyId in CarPropertyTable.denied) throw SecurityException("Permission denied for 0x${propertyId.toString(16)}")
        return CarPropertyTable.values[propertyId to areaId] ?: throw IllegalArgumentException("Unknown property 0x${propertyId.toString(16)}")
    }
}
