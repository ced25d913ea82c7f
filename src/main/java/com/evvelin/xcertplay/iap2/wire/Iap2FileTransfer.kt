package com.evvelin.xcertplay.iap2.wire

import java.io.ByteArrayOutputStream

/**
 * The receiving side of iAP2's file-transfer session. Each datagram is the transfer id, a control
 * byte and its data: setup announces the size (big-endian u64) and is answered with start; data
 * follows until a datagram flagged last, and the whole file is answered with success. The phone may
 * cancel.
 */
class Iap2FileTransfer(private val log: (String) -> Unit) {
    private val files = mutableMapOf<Int, ByteArrayOutputStream>()

    /** Handles one datagram, sending answers through [reply]; the id and bytes of a file when it is whole. */
    fun receive(datagram: ByteArray, reply: (ByteArray) -> Unit): Pair<Int, ByteArray>? {
        val id = datagram[0].toInt() and 0xFF
        val control = datagram[1].toInt() and 0xFF
        when (control) {
            SETUP -> {
                files[id] = ByteArrayOutputStream()
                val size = datagram.drop(2).fold(0L) { value, byte -> value shl 8 or (byte.toLong() and 0xFF) }
                log("file transfer $id: $size bytes announced")
                reply(byteArrayOf(id.toByte(), START.toByte()))
            }
            CANCEL -> {
                files.remove(id)
                log("file transfer $id: cancelled")
            }
            else -> {
                val file = files[id] ?: return null.also { log("file transfer $id: data without setup") }
                file.write(datagram, 2, datagram.size - 2)
                if (control and LAST == 0) return null
                files.remove(id)
                log("file transfer $id: ${file.size()} bytes received")
                reply(byteArrayOf(id.toByte(), SUCCESS.toByte()))
                return id to file.toByteArray()
            }
        }
        return null
    }

    companion object {
        const val LAST = 0x40
        const val START = 0x01
        const val CANCEL = 0x02
        const val SETUP = 0x04
        const val SUCCESS = 0x05
    }
}
