/*
 * Events about an AirPlaySession, plus transport errors and debug text that carry no session. Each
 * method defaults to doing nothing, so a listener overrides only the events it needs.
 */
package com.evvelin.xcertplay.airplay

interface AirPlaySessionListener {
    fun onDeviceInfo(session: AirPlaySession, info: AirPlayDeviceInfo) = Unit
    fun onCommand(session: AirPlaySession, type: String, params: Map<String, Any?>) = Unit
    fun onSessionActive(session: AirPlaySession) = Unit
    fun onSessionEnded(session: AirPlaySession) = Unit
    fun onHostUiRequested(session: AirPlaySession) = Unit
    fun onTransportError(message: String) = Unit
    fun onDebugLog(message: String) = Unit
}
