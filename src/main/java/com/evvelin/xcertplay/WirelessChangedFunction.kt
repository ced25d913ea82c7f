/*
 * Adapts onWirelessChanged of a CarPlayHostActivity into a function that takes one Boolean.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class WirelessChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onWirelessChanged",
    "onWirelessChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * The receiver is cast on each call, and the handler's Unit is returned.
     */
    override fun invoke(enabled: Boolean) = (receiver as CarPlayHostActivity).onWirelessChanged(enabled)
}
