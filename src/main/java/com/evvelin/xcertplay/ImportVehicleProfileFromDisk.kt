package com.evvelin.xcertplay

import java.io.File

/**
 * Imports a vehicle profile from a file on disk and returns its validated text.
 */
internal suspend fun CarPlayHostActivity.importVehicleProfileFromDisk(source: File): String {
    // A new repository is created on every call; none is kept.
    return VehicleProfileRepository(this).importFile(source)
}
