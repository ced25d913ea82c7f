/*
 * Packages a CarPlayHostActivity as a Boolean function value, and each call reaches
 * onAudioPacketCaptureChanged.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AudioPacketCaptureChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onAudioPacketCaptureChanged",
    "onAudioPacketCaptureChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * The constructor accepts Any, so a receiver of the wrong type fails only here, when it is
     * invoked.
     */
    override fun invoke(value: Boolean) = (receiver as CarPlayHostActivity).onAudioPacketCaptureChanged(value)
}
