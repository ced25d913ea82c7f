package com.evvelin.xcertplay.vehicle.source

/** Selects the entry with the given id, falling back to the first entry. */
object VehicleDataEntries {
    const val DEFAULT_ID = "json-profile"
    fun select(entries: List<VehicleDataEntry>, id: String): VehicleDataEntry {
        // Throws on an empty list or duplicate ids; an unknown id still falls back to the first
        // entry.
        require(entries.isNotEmpty() && entries.map { it.id }.distinct().size == entries.size) { "Vehicle data entries need unique ids" }
        return entries.firstOrNull { it.id == id } ?: entries.first()
    }
}
