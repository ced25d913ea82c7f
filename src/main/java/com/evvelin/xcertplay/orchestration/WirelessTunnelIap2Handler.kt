/*
 * Forwards each iAP2 frame that arrives through it to CarPlayController.onIap2Incoming, serving as
 * an (Iap2Frame) -> Unit callback.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.iap2.wire.Iap2Frame

internal class WirelessTunnelIap2Handler(
    private val controller: CarPlayController,
) : (Iap2Frame) -> Unit {
    override fun invoke(frame: Iap2Frame) {
        controller.onIap2Incoming(frame)
    }
}
