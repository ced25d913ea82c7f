/*
 * Exposes onVideoFrameLogsChanged of a CarPlayHostActivity as a one-argument Boolean function.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class VideoFrameLogsChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onVideoFrameLogsChanged",
    "onVideoFrameLogsChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * The flag is forwarded unchanged, and the result is Unit.
     */
    override fun invoke(value: Boolean) = (receiver as CarPlayHostActivity).onVideoFrameLogsChanged(value)
}
