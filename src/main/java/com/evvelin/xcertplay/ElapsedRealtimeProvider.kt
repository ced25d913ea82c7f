package com.evvelin.xcertplay

import android.os.SystemClock
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [SystemClock.elapsedRealtime], used as a position clock. */
private object ElapsedRealtimeProvider : FunctionReferenceImpl(
    0,
    SystemClock::class.java,
    "elapsedRealtime",
    "elapsedRealtime()J",
    0,
), Function0<Any?> {
    /**
     * Milliseconds since boot, counting deep sleep, so positions don't jump when the wall clock
     * changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
