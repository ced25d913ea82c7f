// Stand-in for Android Automotive's android.car.Car (the car service connection), which
// AndroidCarPropertyBackend reaches by reflection. Its property manager serves CarPropertyTable.
package android.car

import android.car.hardware.property.CarPropertyManager
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Binder

class Car private constructor(private val connection: ServiceConnection) {
    private val propertyManager = CarPropertyManager()

    /** Reports the service connected at once, on the calling thread (createCar has returned by then). */
    fun connect() = connection.onServiceConnected(ComponentName("com.android.car", "com.android.car.CarService"), Binder())

    /** Like the real one, does not call onServiceDisconnected. */
    fun disconnect() = Unit

    fun getCarManager(serviceName: String): Any? = if (serviceName == PROPERTY_SERVICE) propertyManager else null

    companion object {
        const val PROPERTY_SERVICE = "property"

        @JvmStatic
        fun createCar(context: Context, connection: ServiceConnection): Car = Car(connection)
    }
}
