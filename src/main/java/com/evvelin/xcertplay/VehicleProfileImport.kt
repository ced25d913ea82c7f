/*
 * Imports a vehicle profile from a Uri, reading and validating it on the IO dispatcher; only a
 * successful read replaces the draft, and a failure leaves the current profile and reports why.
 */
package com.evvelin.xcertplay

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the vehicle profile at [uri], validated, and returns its text. */
internal suspend fun CarPlayHostActivity.readVehicleProfileJson(uri: Uri): String {
    return VehicleProfileRepository(this).import(uri)
}

suspend fun CarPlayHostActivity.importVehicleProfile(uri: Uri) {
    // Any exception from the read becomes the failure branch, so none of the state changes below
    // happen in that case.
    runCatching { withContext(Dispatchers.IO) { readVehicleProfileJson(uri) } }
        .onSuccess { json ->
            stopVehicleDiagnostics()
            setVehicleProfileJson(json)
            setVehicleProfileSource(VehicleProfileRepository.IMPORTED)
            setVehicleProfileMessage("Validated draft. Save & Reconnect applies it.")
        }
        .onFailure {
            // A null exception message is printed as the text "null".
            setVehicleProfileMessage("Import rejected; previous profile retained: ${it.message}")
        }
}
