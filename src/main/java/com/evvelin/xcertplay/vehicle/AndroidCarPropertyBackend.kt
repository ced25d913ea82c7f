/*
 * Reads vehicle properties from the Android Car API entirely through reflection. connect creates a
 * Car object and asks it to connect. The ServiceConnection callback later fetches the property
 * manager, and isConnected, readRaw and discoverProperties return data only once that manager is
 * set. The car, manager, closed and failure fields are written under stateLock but read without it
 * through volatile fields. failure carries a readable reason that is exposed as
 * availabilityReason. After close, connect returns false and late service callbacks are ignored.
 */
package com.evvelin.xcertplay.vehicle

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.vehicle.profile.PropertyCatalog
import com.evvelin.xcertplay.vehicle.profile.PropertyDescriptor
import com.evvelin.xcertplay.vehicle.profile.PropertyKey
import com.evvelin.xcertplay.vehicle.profile.RawPropertySample
import com.evvelin.xcertplay.vehicle.profile.VehiclePropertyBackend

internal class AndroidCarPropertyBackend(
    context: Context
) : ReadOnlyCarPropertyBackend, VehiclePropertyBackend {
    /**
     * The application context is held so that the backend's lifetime is not tied to the caller's
     * context.
     */
    private val context: Context = context.applicationContext

    private val stateLock = Any()

    /**
     * A non-null car means connect has already run, so a second connect returns true without
     * creating another instance.
     */
    @Volatile private var car: Any? = null

    /**
     * Set only by onServiceConnected. readRaw and discoverProperties copy it into a local once, so
     * a concurrent disconnect cannot null it partway through a call.
     */
    @Volatile private var manager: Any? = null

    @Volatile private var closed = false

    /**
     * Starts non-null so a reason is available before connect. It becomes null only when the
     * manager is obtained.
     */
    @Volatile private var failure: String? = "car property service not started"

    private val connection =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                synchronized(stateLock) {
                    // Stops a callback that arrives after close from bringing back a manager.
                    if (closed) return
                    // Any reflection failure here leaves manager null, and the next line records
                    // why.
                    manager = runCatching { car?.javaClass?.getMethod("getCarManager", String::class.java)?.invoke(car, "property") }.getOrNull()
                    failure = if (manager == null) "car property manager unavailable" else null
                }
            }

            // car is kept, so connect will not create a new one. Only the manager is cleared,
            // which makes isConnected false until the service connects again.
            override fun onServiceDisconnected(name: ComponentName) {
                synchronized(stateLock) {
                    manager = null
                    failure = "car service disconnected"
                }
            }
        }

    override fun connect(): Boolean =
        synchronized(stateLock) {
            if (closed) return false
            if (car != null) return true
            return try {
                val carClass = Class.forName("android.car.Car")
                // createCar is static, which is why the receiver is null.
                car = carClass.getMethod("createCar", Context::class.java, ServiceConnection::class.java).invoke(
                    null,
                    context,
                    connection,
                )
                // Set before connecting. The callback takes the same lock, so it replaces this
                // value only after connect has returned.
                failure = "waiting for car service"
                carClass.getMethod("connect").invoke(car)
                true
            } catch (exception: Exception) {
                failure =
                    if (exception is ClassNotFoundException) {
                        "android.car shared library unavailable"
                    } else {
                        "car service connection failed"
                    }
                // The partly built Car is dropped so that a later connect starts over instead of
                // returning true.
                val previous = car
                car = null
                manager = null
                runCatching { previous?.javaClass?.getMethod("disconnect")?.invoke(previous) }
                Log.i(TAG, "Android Car property service unavailable", exception)
                false
            }
        }

    override val isConnected: Boolean
        get() = !closed && manager != null

    override val availabilityReason: String?
        get() = failure

    /**
     * Only status 0 with a numeric value yields a result. For example, 42 with status 0 gives
     * CarPropertyValue(42, eventMillis), while a Boolean or an array gives null even when the
     * status is 0.
     */
    override fun read(propertyId: Int): CarPropertyValue? {
        val sample = readRaw(PropertyKey(propertyId)) ?: return null
        return if (sample.status == 0) {
            (sample.value as? Number)?.let { CarPropertyValue(it, sample.eventMillis) }
        } else {
            null
        }
    }

    override fun readRaw(key: PropertyKey): RawPropertySample? {
        val propertyManager = manager ?: return null
        val response =
            invoke(propertyManager, "getProperty", key.propertyId, key.areaId) ?: return null
        // Throws IllegalArgumentException when the returned value belongs to another property or
        // area.
        require(invoke(response, "getPropertyId") == key.propertyId &&
            invoke(response, "getAreaId") == key.areaId) { "Property response ID/area mismatch" }
        val status = invoke(response, "getStatus") as? Int ?: return null
        val rawValue =
            runCatching { invoke(response, "getValue") }.getOrNull()
        // Value types other than these throw to the caller rather than returning null.
        if (
            !(rawValue == null || rawValue is Number || rawValue is Boolean ||
                rawValue is String || rawValue is IntArray || rawValue is FloatArray ||
                rawValue is LongArray || rawValue is ByteArray || (rawValue is Array<*> &&
                    rawValue.all { it is Number || it is Boolean || it is String }))
        ) {
            throw UnsupportedOperationException("Unsupported property value type")
        }
        val eventNanos = invoke(response, "getTimestamp") as? Long
        // The timestamp is in nanoseconds. Zero or negative values become null, and 5_000_000_123
        // ns becomes 5000 ms.
        val eventMillis = eventNanos?.takeIf { it > 0L }?.div(1_000_000)
        // The last argument is the local read time, kept separate from the vehicle's event time.
        return RawPropertySample(key, rawValue, status, eventMillis, SystemClock.elapsedRealtime())
    }

    override fun discoverProperties(): PropertyCatalog {
        val source = manager ?: return PropertyCatalog(emptyList(), availabilityReason ?: "Waiting for car service")
        return try {
            val names = mutableMapOf<Int, MutableList<String>>()
            // Names are gathered on a best-effort basis. If this fails, descriptors get empty name
            // lists. Several constants can share one ID, so each ID maps to a list.
            runCatching {
                Class.forName("android.car.VehiclePropertyIds").fields.forEach { field ->
                    if (
                        field.type == Int::class.javaPrimitiveType &&
                            java.lang.reflect.Modifier.isStatic(field.modifiers)
                    ) {
                        names.getOrPut(field.getInt(null)) { mutableListOf() }.add(field.name)
                    }
                }
            }
            val list = invoke(source, "getPropertyList") as? List<*>
                ?: return PropertyCatalog(emptyList(), "Empty property list")
            list
                .take(1_000)
                .mapNotNull { item ->
                    runCatching {
                        val id = invoke(item ?: return@runCatching null, "getPropertyId") as? Int
                            ?: return@runCatching null
                        val type = invoke(item, "getPropertyType") as? Class<*>
                        // Both boxed and primitive classes map to the same name. An unmatched
                        // class falls back to its own name, and a null class becomes UNKNOWN.
                        val typeName =
                            when {
                                type == Integer::class.java || type == java.lang.Integer.TYPE -> "INT32"
                                type == java.lang.Long::class.java || type == java.lang.Long.TYPE -> "INT64"
                                type == java.lang.Float::class.java || type == java.lang.Float.TYPE -> "FLOAT32"
                                type == java.lang.Boolean::class.java || type == java.lang.Boolean.TYPE -> "BOOLEAN"
                                type == Array<Int>::class.java || type == IntArray::class.java -> "INT32_VEC"
                                type == Array<Long>::class.java || type == LongArray::class.java -> "INT64_VEC"
                                type == Array<Float>::class.java || type == FloatArray::class.java -> "FLOAT32_VEC"
                                else -> type?.name ?: "UNKNOWN"
                            }
                        // A config with no area IDs gets area 0 only if it reports itself as
                        // global.
                        val areas =
                            (invoke(item, "getAreaIds") as? IntArray)?.toList().orEmpty()
                        val global = runCatching {
                            invoke(item, "isGlobalProperty") == true
                        }.getOrDefault(false)
                        PropertyDescriptor(
                            id,
                            names[id]?.toList().orEmpty(),
                            typeName,
                            areas.ifEmpty { if (global) listOf(0) else emptyList() },
                            (invoke(item, "getAccess") as? Int) ?: 0,
                            (invoke(item, "getChangeMode") as? Int) ?: -1,
                            runCatching { invoke(item, "getMinSampleRate") as? Float }.getOrNull(),
                            runCatching { invoke(item, "getMaxSampleRate") as? Float }.getOrNull(),
                        )
                    }.onFailure { Log.w(TAG, "Cannot inspect property config", it) }.getOrNull()
                }
                .let { PropertyCatalog(it) }
        } catch (exception: Exception) {
            // Exceptions not handled per item end with an empty catalog that carries the
            // exception's class and message.
            PropertyCatalog(emptyList(), "${exception.javaClass.simpleName}: ${exception.message}")
        }
    }

    override fun close() {
        // Taking the lock makes close wait for a connect or callback in progress, so neither can
        // restore state afterward.
        synchronized(stateLock) {
            closed = true
            failure = "car data source closed"
            manager = null
            val previous = car
            car = null
            runCatching { previous?.javaClass?.getMethod("disconnect")?.invoke(previous) }
        }
    }

    // Int arguments are matched against primitive int parameters.
    private fun invoke(target: Any, name: String, vararg arguments: Any): Any? {
        // Other arguments use their runtime class, so a method declared with a supertype or
        // another primitive fails with NoSuchMethodException.
        val parameterTypes = arguments.map { if (it is Int) Int::class.javaPrimitiveType!! else it.javaClass }.toTypedArray()
        return try {
            target.javaClass.getMethod(name, *parameterTypes).invoke(target, *arguments)
        } catch (exception: java.lang.reflect.InvocationTargetException) {
            // Unwraps the reflection wrapper so callers see the real exception. A non-Exception
            // cause rethrows the wrapper instead.
            throw (exception.targetException as? Exception) ?: exception
        }
    }

    private companion object {
        const val TAG = "VehicleData"
    }
}
