package com.evvelin.xcertplay.airplay

import java.math.BigInteger

fun requestedMicrophonePort(microphoneEnabled: Boolean, type: Int, stream: Map<String, Any>): Int? {
    if (!microphoneEnabled || type != 100) return null
    // The range is checked on the Long, so a value above Int range cannot wrap into 1..65535
    // through toInt.
    val port = (stream["dataPort"] as? Number)?.toLong() ?: return null
    return port.takeIf { it in 1..65535 }?.toInt()
}

/**
 * Short and Byte are masked to their width, so a Byte of -1 gives "255". Other Numbers go through
 * toLong, which drops any fraction.
 */
fun unsignedPlistDecimal(value: Any?): String? =
    when (value) {
        is Long -> java.lang.Long.toUnsignedString(value)
        is Int -> Integer.toUnsignedString(value)
        is Short -> (value.toInt() and 0xFFFF).toString()
        is Byte -> (value.toInt() and 0xFF).toString()
        // BigInteger preserves UINT64 values above Long.MAX_VALUE. Signed
        // negative values have no valid unsigned decimal representation.
        is BigInteger -> value.takeIf { it.signum() >= 0 }?.toString()
        is Number -> java.lang.Long.toUnsignedString(value.toLong())
        else -> null
    }

// A Java signed Long cannot represent 2^63..2^64-1, so negative Long/Int
// values are reinterpreted as unsigned and returned as a BigInteger.
// A missing value becomes 0.
fun unsignedPlistInteger(value: Any?): Any? =
    when (value) {
        is Long -> if (value < 0L) BigInteger(java.lang.Long.toUnsignedString(value)) else value
        is Int -> if (value < 0) BigInteger(Integer.toUnsignedString(value)) else value
        null -> 0L
        else -> value
    }

fun mainScreenKeyFrameCommand(): Map<String, Any> =
    linkedMapOf(
        "type" to "forceKeyFrame",
        "params" to emptyMap<String, Any>(),
    )

fun screenKeyFrameCommand(displayUuid: String): Map<String, Any> =
    linkedMapOf(
        "type" to "forceKeyFrame",
        "params" to linkedMapOf("uuid" to displayUuid),
    )
