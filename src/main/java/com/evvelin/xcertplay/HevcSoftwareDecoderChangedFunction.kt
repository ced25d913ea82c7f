/*
 * Adapts a CarPlayHostActivity into a Boolean callback that calls onHevcSoftwareDecoderChanged.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class HevcSoftwareDecoderChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onHevcSoftwareDecoderChanged",
    "onHevcSoftwareDecoderChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * Each invocation forwards the flag unchanged and returns the handler's Unit.
     */
    override fun invoke(value: Boolean) = (receiver as CarPlayHostActivity).onHevcSoftwareDecoderChanged(value)
}
