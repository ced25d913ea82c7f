/*
 * Wraps a CarPlayHostActivity as a one-argument function that takes a WirelessHotspotMode and
 * hands it to onHotspotModeSelected.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature names WirelessHotspotMode by its JVM class path, matching the parameter type of
 * invoke.
 */
private class HotspotModeSelectedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onHotspotModeSelected",
    "onHotspotModeSelected(Lcom/evvelin/xcertplay/orchestration/WirelessHotspotMode;)V",
    0,
), Function1<WirelessHotspotMode, Any?> {
    override fun invoke(mode: WirelessHotspotMode) = (receiver as CarPlayHostActivity).onHotspotModeSelected(mode)
}
