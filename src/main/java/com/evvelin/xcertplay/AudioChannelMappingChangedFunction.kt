/*
 * Wraps a CarPlayHostActivity as a Boolean callback that passes each value to
 * onAdvancedAudioChannelMappingChanged.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AudioChannelMappingChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onAdvancedAudioChannelMappingChanged",
    "onAdvancedAudioChannelMappingChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * The receiver must be a CarPlayHostActivity, or this cast throws ClassCastException.
     */
    override fun invoke(enabled: Boolean) = (receiver as CarPlayHostActivity).onAdvancedAudioChannelMappingChanged(enabled)
}
