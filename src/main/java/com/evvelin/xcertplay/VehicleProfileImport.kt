package com.evvelin.xcertplay

import android.net.Uri

/** Imports a vehicle profile from [uri] and returns the repository's summary text. */
internal suspend fun CarPlayHostActivity.importVehicleProfile(uri: Uri): String {
    // Each import constructs its own repository with this activity.
    return VehicleProfileRepository(this).import(uri)
}
