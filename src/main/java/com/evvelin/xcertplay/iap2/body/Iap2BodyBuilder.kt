/*
 * Builds an iAP2 message body by appending parameters in call order, each a big-endian u16 length
 * (payload plus 4), a u16 id, then the payload. The typed helpers all encode big-endian and go
 * through bytes, and group writes a nested builder's output as a single parameter's payload. build
 * wraps the bytes in an Iap2Frame with the message id given to opaque.
 */
package com.evvelin.xcertplay.iap2.body

import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import java.io.ByteArrayOutputStream

/** Writes parameters in call order; [group] nests a parameter list inside one parameter. */
class Iap2BodyBuilder private constructor(private val messageId: Int) {
    private val out = ByteArrayOutputStream()

    /**
     * With the 4 header bytes the length caps the payload at 65531 bytes; u16(3, 0x1234) writes 00
     * 06 00 03 12 34.
     */
    fun bytes(id: Int, payload: ByteArray) = apply {
        val length = payload.size + 4
        require(length <= 0xFFFF) { "iAP2 parameter $id too long" }
        out.write(byteArrayOf((length ushr 8).toByte(), length.toByte(), (id ushr 8).toByte(), id.toByte()))
        out.write(payload)
    }

    fun none(id: Int) = bytes(id, ByteArray(0))
    fun bool(id: Int, value: Boolean) = bytes(id, byteArrayOf(if (value) 1 else 0))
    fun u8(id: Int, value: Int) = bytes(id, byteArrayOf(value.toByte()))
    fun u16(id: Int, value: Int) = bytes(id, byteArrayOf((value ushr 8).toByte(), value.toByte()))
    /**
     * A negative value goes out as two's complement: -2 becomes FF FE.
     */
    fun i16(id: Int, value: Int) = u16(id, value and 0xFFFF)
    fun u32(id: Int, value: Long) = bytes(id, ByteArray(4) { (value ushr (24 - it * 8)).toByte() })
    /**
     * The string goes out as UTF-8 with a trailing NUL, which string() on the reader trims off.
     */
    fun string(id: Int, value: String) = bytes(id, value.toByteArray(Charsets.UTF_8) + 0.toByte())

    /**
     * The nested builder's message id is never used, because only its bytes are read.
     */
    fun group(id: Int, content: Iap2BodyBuilder.() -> Unit) = bytes(id, Iap2BodyBuilder(0).apply(content).out.toByteArray())

    fun build() = Iap2Frame(messageId, out.toByteArray())

    companion object {
        fun opaque(messageId: Int) = Iap2BodyBuilder(messageId)
    }
}
