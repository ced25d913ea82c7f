/*
 * Catalogs known vehicle properties by name and numeric id, each with an optional unit, a table of
 * value labels, or a speed sign convention. Lookups scan the list in order.
 */
package com.evvelin.xcertplay.vehicle.profile

object StandardVehicleProperties {
    private const val MPS = "m/s"
    /**
     * Shared by both gear entries; the keys are raw property values written as strings.
     */
    private val gear = mapOf("1" to "N", "2" to "R", "4" to "P", "8" to "D")
    data class Entry(val name: String, val id: Int, val unit: String? = null, val enum: Map<String, String> = emptyMap(), val direction: SpeedDirection? = null)
    val entries = listOf(
        Entry("PERF_VEHICLE_SPEED", 0x11600207, MPS, direction = SpeedDirection.FORWARD_POSITIVE),
        Entry("PERF_VEHICLE_SPEED_DISPLAY", 0x11600208, MPS),
        Entry("PERF_ODOMETER", 0x11600204, "km"),
        Entry("RANGE_REMAINING", 0x11600308, "m"),
        Entry("EV_BATTERY_LEVEL", 0x11600309, "Wh"),
        Entry("INFO_EV_BATTERY_CAPACITY", 0x11600106, "Wh"),
        Entry("ENV_OUTSIDE_TEMPERATURE", 0x11600703, "celsius"),
        Entry("GEAR_SELECTION", 0x11400400, enum = gear),
        Entry("CURRENT_GEAR", 0x11400401, enum = gear),
        Entry("SEAT_OCCUPANCY", 0x15400BB0, enum = mapOf("1" to "false", "2" to "true")),
        Entry("WINDSHIELD_WIPERS_PERIOD", 0x13400BC5, "ms")
    )
    /**
     * Both lookups return the first match or null; no name or id repeats in the list, so the first
     * match is the only one.
     */
    fun byName(name: String) = entries.firstOrNull { it.name == name }
    fun byId(id: Int) = entries.firstOrNull { it.id == id }
}
