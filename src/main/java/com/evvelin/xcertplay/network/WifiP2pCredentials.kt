package com.evvelin.xcertplay.network

/** Network name and passphrase of the head unit's Wi-Fi Direct group. */
data class WifiP2pCredentials(
    val ssid: String,
    val passphrase: String,
)
