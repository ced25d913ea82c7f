/*
 * Turns a CarPlayHostActivity into a one-argument Boolean function that forwards each call to
 * onAudioFocusEnabledChanged.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the "(Z)V" signature describe the target: one boolean in, nothing returned.
 */
private class AudioFocusEnabledChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onAudioFocusEnabledChanged",
    "onAudioFocusEnabledChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    override fun invoke(enabled: Boolean) = (receiver as CarPlayHostActivity).onAudioFocusEnabledChanged(enabled)
}
