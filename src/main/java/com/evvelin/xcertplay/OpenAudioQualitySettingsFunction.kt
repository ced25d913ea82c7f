/*
 * Presents openAudioQualitySettings of a CarPlayHostActivity as a function value with no
 * arguments.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and the "()V" signature match Function0: no input and no returned value.
 */
private class OpenAudioQualitySettingsFunction(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    CarPlayHostActivity::class.java,
    "openAudioQualitySettings",
    "openAudioQualitySettings()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as CarPlayHostActivity).openAudioQualitySettings()
}
