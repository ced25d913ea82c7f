/*
 * Presents onHevcChanged of a CarPlayHostActivity as a Boolean function value.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is typed Any, so a wrong receiver is detected only when invoke casts it.
 */
private class HevcChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onHevcChanged",
    "onHevcChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    override fun invoke(value: Boolean) = (receiver as CarPlayHostActivity).onHevcChanged(value)
}
