/*
 * Maps the type bits of a property id, taken with mask 0x00FF0000, to a value type.
 */
package com.evvelin.xcertplay.vehicle.profile

enum class PropertyType(private val bits: Int) {
    BOOLEAN(0x0020_0000),
    INT32(0x0040_0000),
    INT32_VEC(0x0041_0000),
    INT64(0x0050_0000),
    INT64_VEC(0x0051_0000),
    FLOAT32(0x0060_0000),
    FLOAT32_VEC(0x0061_0000),
    ;

    /**
     * Vector types set bit 0x00010000; for example, INT32_VEC (0x00410000) sets it and INT32 does
     * not.
     */
    val vector: Boolean get() = bits and 0x0001_0000 != 0

    companion object {
        /**
         * Returns null when the masked bits match no entry.
         */
        fun of(propertyId: Int): PropertyType? =
            entries.firstOrNull { it.bits == (propertyId and 0x00FF_0000) }
    }
}
