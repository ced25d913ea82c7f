package com.evvelin.xcertplay.orchestration

/** How the wireless session's Wi-Fi network is provided. */
enum class WirelessHotspotMode(val label: String) {
    WIFI_P2P("Wi-Fi Direct group"),
    LOCAL_ONLY("Android local-only hotspot"),
    MANUAL("Hotspot set up by hand"),
}
