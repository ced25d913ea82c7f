/*
 * Wraps a CarPlayHostActivity as a function of one MfiTarget that forwards the chosen target to
 * onMfiTargetSelected.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.orchestration.MfiTarget
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the MfiTarget signature must agree with the Function1 type and with invoke below.
 */
private class MfiTargetSelectedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onMfiTargetSelected",
    "onMfiTargetSelected(Lcom/evvelin/xcertplay/orchestration/MfiTarget;)V",
    0,
), Function1<MfiTarget, Any?> {
    override fun invoke(target: MfiTarget) = (receiver as CarPlayHostActivity).onMfiTargetSelected(target)
}
