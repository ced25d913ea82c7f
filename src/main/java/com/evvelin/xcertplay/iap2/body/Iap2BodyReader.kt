/*
 * Splits a parameter body into Iap2Parameter objects in wire order, keeping duplicate ids, and
 * throws Iap2ProtocolException when a header or length does not fit the remaining bytes. The
 * companion helpers decode a single parameter's payload as a number or a string.
 */
package com.evvelin.xcertplay.iap2.body

import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException

/** Reads the parameters of a message body, or of a group parameter's payload. */
class Iap2BodyReader(private val body: ByteArray) {
    @Throws(Iap2ProtocolException::class)
    fun list(): List<Iap2Parameter> {
        val result = mutableListOf<Iap2Parameter>()
        var offset = 0
        while (offset < body.size) {
            // Fewer than 4 bytes left cannot hold a length and an id.
            if (body.size - offset < 4) throw Iap2ProtocolException("Truncated iAP2 parameter header")
            val length = Iap2Frame.u16(body, offset)
            // A length under 4 would leave the offset short of the next header. Worked case: body
            // 00 05 00 01 2A gives id 1 with payload 2A, and an empty body gives an empty list.
            if (length < 4 || offset + length > body.size) throw Iap2ProtocolException("Bad iAP2 parameter length $length")
            result += Iap2Parameter(Iap2Frame.u16(body, offset + 2), body.copyOfRange(offset + 4, offset + length))
            offset += length
        }
        return result
    }

    /**
     * number() on an empty payload returns 0, and with more than 8 bytes the high bytes are
     * shifted out.
     */
    companion object {
        fun of(frame: Iap2Frame) = Iap2BodyReader(frame.body)

        /** Big-endian unsigned value of a 1..8 byte payload. */
        fun number(parameter: Iap2Parameter): Long =
            parameter.payload.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xFF) }

        /** UTF-8 payload without its terminating NUL. */
        fun string(parameter: Iap2Parameter): String =
            parameter.payload.toString(Charsets.UTF_8).trimEnd('\u0000')
    }
}
