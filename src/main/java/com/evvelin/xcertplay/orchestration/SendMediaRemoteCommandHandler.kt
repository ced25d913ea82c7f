/*
 * Lets callers send an iAP2 media remote command through CarPlayController.sendMediaRemoteCommand
 * and returns that call's Boolean result unchanged.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.iap2.message.Iap2MediaRemoteCommand

internal class SendMediaRemoteCommandHandler(
    private val controller: CarPlayController,
) : (Iap2MediaRemoteCommand) -> Boolean {
    override fun invoke(command: Iap2MediaRemoteCommand): Boolean =
        controller.sendMediaRemoteCommand(command)
}
