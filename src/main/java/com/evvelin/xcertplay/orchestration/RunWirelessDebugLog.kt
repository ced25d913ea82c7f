package com.evvelin.xcertplay.orchestration

/**
 * Adapts the controller's debugLog to a (String) -> Unit callback.
 */
internal class RunWirelessDebugLog(
    private val receiver: CarPlayController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.debugLog(message)
    }
}
