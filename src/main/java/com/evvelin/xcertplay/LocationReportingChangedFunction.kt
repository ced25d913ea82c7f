/*
 * Turns onLocationReportingChanged of a CarPlayHostActivity into a Boolean function value.
 */
package com.evvelin.xcertplay

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class LocationReportingChangedFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CarPlayHostActivity::class.java,
    "onLocationReportingChanged",
    "onLocationReportingChanged(Z)V",
    0,
), Function1<Boolean, Any?> {
    /**
     * The receiver is cast on every call, so it must be a CarPlayHostActivity.
     */
    override fun invoke(enabled: Boolean) = (receiver as CarPlayHostActivity).onLocationReportingChanged(enabled)
}
