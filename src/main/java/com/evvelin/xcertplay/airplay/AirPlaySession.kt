package com.evvelin.xcertplay.airplay

import java.io.Closeable
import java.util.LinkedHashMap

private fun ByteArray.toHex(): String = toHexString()

/**
 * Non-map input gives null; keys become toString(), so keys that collide keep the last value.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    val source = value as? Map<*, *> ?: return null
    val out = LinkedHashMap<String, Any?>(source.size)
    source.forEach { (k, v) -> out[k.toString()] = v }
    return out
}

private fun string(value: Any?): String = value as? String ?: ""
private fun long(value: Any?): Long? = (value as? Number)?.toLong()

/**
 * Any exception thrown by close() is swallowed.
 */
fun safeClose(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (_: Exception) {
    }
}
