/*
 * Hands a duplex byte stream to CarPlayController.startWirelessTunnelControl and returns whatever
 * Boolean that call reports, serving as a (BlockingDuplexByteStream) -> Boolean callback.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream

internal class WirelessTunnelControlHandler(
    private val controller: CarPlayController,
) : (BlockingDuplexByteStream) -> Boolean {
    override fun invoke(stream: BlockingDuplexByteStream): Boolean =
        controller.startWirelessTunnelControl(stream)
}
