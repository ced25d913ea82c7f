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

/**
 * One phone's AirPlay session as the receiver hands it to [AirPlaySessionListener] and
 * [AirPlayMediaHandler]: the phone's address, and the control channel that carries commands and
 * HID reports back to it.
 */
class AirPlaySession(
    val remoteAddress: java.net.InetAddress,
    private val send: (Map<String, Any?>) -> Boolean,
) {
    /** Sends a command such as [mainScreenKeyFrameCommand]; false when the channel is gone. */
    fun sendCommand(command: Map<String, Any?>): Boolean = runCatching { send(command) }.getOrDefault(false)

    /**
     * Sends the touch screen's HID report: per contact one byte down/up, one byte slot id, and x and
     * y as little-endian u16 fractions of 0x7FFF.
     */
    fun sendTouch(contacts: List<AirPlayContact>): Boolean {
        val report = ByteArray(contacts.size * 6)
        contacts.forEachIndexed { index, contact ->
            val x = (contact.x.coerceIn(0.0, 1.0) * 0x7FFF).toInt()
            val y = (contact.y.coerceIn(0.0, 1.0) * 0x7FFF).toInt()
            byteArrayOf(
                if (contact.pressed) 1 else 0, contact.id.toByte(),
                x.toByte(), (x shr 8).toByte(), y.toByte(), (y shr 8).toByte(),
            ).copyInto(report, index * 6)
        }
        return sendCommand(linkedMapOf("type" to "hidSendReport", "params" to linkedMapOf("uuid" to TOUCH_UUID, "hidReport" to report.toHex())))
    }

    companion object {
        const val TOUCH_UUID = "e5f7a68d-7b0f-4305-984b-974f677a150b"

        /** Reads the phone's info dictionary; missing entries become empty strings. */
        fun deviceInfo(info: Any?): AirPlayDeviceInfo {
            val map = asMap(info).orEmpty()
            return AirPlayDeviceInfo(string(map["name"]), string(map["model"]), string(map["osBuildVersion"]))
        }
    }
}
