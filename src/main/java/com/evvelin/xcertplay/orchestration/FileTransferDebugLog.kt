/*
 * Adapts CarPlayController.debugLog to a (String) -> Unit logger and forwards each message
 * unchanged.
 */
package com.evvelin.xcertplay.orchestration

internal class FileTransferDebugLog(
    private val controller: CarPlayController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        controller.debugLog(message)
    }
}
