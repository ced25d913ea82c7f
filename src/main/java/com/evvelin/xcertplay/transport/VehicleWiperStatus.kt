/*
 * Wiper and washer state in which each part is optional, with a check that the values are in
 * range.
 */
package com.evvelin.xcertplay.transport

data class VehicleWiperStatus(
    val washerOn: Boolean? = null,
    val wipeDurationMillis: Int? = null,
    val waitDurationMillis: Long? = null,
) {
    /**
     * Needs at least one field set. A wipe value must fit 16 bits and a wait value 32 bits
     * unsigned, so a wipe of 70000 fails.
     */
    val isValid: Boolean
        get() = (washerOn != null || wipeDurationMillis != null || waitDurationMillis != null) &&
            (wipeDurationMillis == null || wipeDurationMillis in 0..0xffff) &&
            (waitDurationMillis == null || waitDurationMillis in 0..0xffff_ffffL)
}
