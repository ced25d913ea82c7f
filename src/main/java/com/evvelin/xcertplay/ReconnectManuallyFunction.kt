/*
 * Makes reconnectManually of a CarPlayHostActivity callable as a function with no arguments.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ReconnectManuallyFunction(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    CarPlayHostActivity::class.java,
    "reconnectManually",
    "reconnectManually()V",
    0,
), Function0<Any?> {
    /**
     * The call takes no arguments, and a receiver of the wrong type fails here.
     */
    override fun invoke() = (receiver as CarPlayHostActivity).reconnectManually()
}
