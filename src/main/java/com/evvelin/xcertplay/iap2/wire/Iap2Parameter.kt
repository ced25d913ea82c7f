package com.evvelin.xcertplay.iap2.wire

/** One iAP2 message parameter: its id and raw payload (a group's payload holds nested parameters). */
class Iap2Parameter(
    val id: Int,
    val payload: ByteArray,
)
