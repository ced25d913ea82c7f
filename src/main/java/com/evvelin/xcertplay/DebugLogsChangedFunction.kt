/*
 * Exposes onDebugLogsChanged of a CarPlayHostActivity as a function taking one Boolean.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DebugLogsChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onDebugLogsChanged",
    "onDebugLogsChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * The handler returns Unit, which callers see only as Any?.
     */
    override fun invoke(value: Boolean) = (receiver as CarPlayHostActivity).onDebugLogsChanged(value)
}
