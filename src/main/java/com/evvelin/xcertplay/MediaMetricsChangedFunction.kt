/*
 * Exposes onMediaMetricsChanged of a CarPlayHostActivity as a function that takes one Boolean.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class MediaMetricsChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onMediaMetricsChanged",
    "onMediaMetricsChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * The flag passes through unchanged, and the result is the handler's Unit.
     */
    override fun invoke(enabled: Boolean) = (receiver as CarPlayHostActivity).onMediaMetricsChanged(enabled)
}
