package com.evvelin.xcertplay.network

/** The started hotspot as the phone is told about it; [band] uses the codes of wifiBandLabel. */
data class WirelessHotspotInfo(
    val ssid: String,
    val passphrase: String,
    val channel: Int,
    val band: Int?,
)
