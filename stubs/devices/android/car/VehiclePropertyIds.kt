// Stand-in for Android Automotive's android.car.VehiclePropertyIds: the ids of StandardVehicleProperties.
package android.car

object VehiclePropertyIds {
    const val INFO_EV_BATTERY_CAPACITY = 0x11600106
    const val PERF_ODOMETER = 0x11600204
    const val PERF_VEHICLE_SPEED = 0x11600207
    const val PERF_VEHICLE_SPEED_DISPLAY = 0x11600208
    const val RANGE_REMAINING = 0x11600308
    const val EV_BATTERY_LEVEL = 0x11600309
    const val GEAR_SELECTION = 0x11400400
    const val CURRENT_GEAR = 0x11400401
    const val ENV_OUTSIDE_TEMPERATURE = 0x11600703
    const val WINDSHIELD_WIPERS_PERIOD = 0x13400BC5
    const val SEAT_OCCUPANCY = 0x15400BB0
}
