package com.evvelin.xcertplay.iap2.wire

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.ByteArrayOutputStream

/**
 * One iAP2 control-session message: start bytes 0x4040, big-endian u16 length of the whole
 * message, u16 message id, then the parameter body (each parameter u16 length, u16 id, payload).
 */
class Iap2Frame(
    val messageId: Int,
    val body: ByteArray = ByteArray(0),
) {
    fun encode(): ByteArray {
        val length = HEADER_SIZE + body.size
        require(length <= 0xFFFF) { "iAP2 message too long: $length" }
        return byteArrayOf(
            0x40, 0x40,
            (length ushr 8).toByte(), length.toByte(),
            (messageId ushr 8).toByte(), messageId.toByte(),
        ) + body
    }

    override fun toString() = "Iap2Frame(0x${messageId.toString(16).padStart(4, '0')}, ${body.size} bytes)"

    companion object {
        const val HEADER_SIZE = 6

        /**
         * Start bytes of a file-transfer-session datagram on the stream, then the big-endian u16 length
         * of the whole unit: with no link layer to tell the sessions apart, they share the stream.
         */
        const val FILE_TRANSFER_START = 0x4046

        fun datagram(bytes: ByteArray): ByteArray {
            val length = 4 + bytes.size
            return byteArrayOf(0x40, 0x46, (length ushr 8).toByte(), length.toByte()) + bytes
        }

        /** Decodes exactly one message; anything else is an [Iap2ProtocolException]. */
        fun decode(bytes: ByteArray): Iap2Frame {
            if (bytes.size < HEADER_SIZE || bytes[0] != 0x40.toByte() || bytes[1] != 0x40.toByte()) {
                throw Iap2ProtocolException("Missing iAP2 message start")
            }
            if (u16(bytes, 2) != bytes.size) throw Iap2ProtocolException("iAP2 message length mismatch")
            return Iap2Frame(u16(bytes, 4), bytes.copyOfRange(HEADER_SIZE, bytes.size))
        }

        internal fun u16(bytes: ByteArray, offset: Int) =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }

    /**
     * Splits the chunks of a [BlockingDuplexByteStream] into messages sent back to back; file-transfer
     * datagrams between them go to [onDatagram].
     */
    class Reader(private val stream: BlockingDuplexByteStream, private val onDatagram: (ByteArray) -> Unit = {}) {
        private val pending = ByteArrayOutputStream()

        /** The next whole message, or null when none completed within [timeoutMillis]. */
        fun next(timeoutMillis: Long): Iap2Frame? {
            while (true) {
                val buffered = pending.toByteArray()
                if (buffered.size >= 4) {
                    val length = u16(buffered, 2)
                    val start = u16(buffered, 0)
                    if (start != 0x4040 && start != FILE_TRANSFER_START || length < HEADER_SIZE) {
                        throw Iap2ProtocolException("Lost iAP2 message framing")
                    }
                    if (buffered.size >= length) {
                        pending.reset()
                        pending.write(buffered, length, buffered.size - length)
                        if (start == 0x4040) return decode(buffered.copyOf(length))
                        onDatagram(buffered.copyOfRange(4, length))
                        continue
                    }
                }
                val chunk = stream.read(timeoutMillis) ?: return null
                pending.write(chunk)
            }
        }
    }
}
