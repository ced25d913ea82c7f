/*
 * Tests the iAP2 wire layer against hand-built byte streams. It checks that a frame encodes and
 * decodes with its start bytes, total length and message id, and that Iap2Frame.Reader splits and
 * rejoins frames across reads while passing datagrams to a callback. It also checks that
 * Iap2FileTransfer builds a file from those datagrams. Finally it covers reading nested body
 * parameters and the message of a rejected identification.
 */
package com.evvelin.xcertplay.iap2

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2FileTransfer
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import com.evvelin.xcertplay.transport.Iap2IdentificationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class Iap2WireTest {
    private fun reader(vararg chunks: ByteArray, onDatagram: (ByteArray) -> Unit = {}) = Iap2Frame.Reader(object : BlockingDuplexByteStream {
        val queue = ArrayDeque(chunks.toList())
        override fun read(timeoutMillis: Long) = queue.removeFirstOrNull()
        override fun write(data: ByteArray, timeoutMillis: Int) = Unit
        override fun close() = Unit
    }, onDatagram)

    @Test
    fun frameEncodesStartLengthAndIdAndDecodesBack() {
        val bytes = Iap2BodyBuilder.opaque(0x1D01).string(0, "x").build().encode()
        // Twelve bytes in all: the 0x40 0x40 start, a big-endian total length of 12, message id
        // 0x1D01, then one parameter of length 6. That length covers its own 2-byte length, the
        // 2-byte id 0, the 'x' and a terminating zero.
        assertEquals(listOf(0x40, 0x40, 0, 12, 0x1D, 0x01, 0, 6, 0, 0, 'x'.code, 0), bytes.map { it.toInt() and 0xFF })
        val frame = Iap2Frame.decode(bytes)
        assertEquals(0x1D01, frame.messageId)
        // The body is everything after the six-byte header.
        assertArrayEquals(bytes.copyOfRange(6, 12), frame.body)
        // One byte short of the declared length must fail, as must a wrong second start byte.
        assertThrows(Iap2ProtocolException::class.java) { Iap2Frame.decode(bytes.copyOf(11)) }
        assertThrows(Iap2ProtocolException::class.java) { Iap2Frame.decode(byteArrayOf(0x40, 0x41) + bytes.copyOfRange(2, 12)) }
    }

    @Test
    fun readerSplitsJoinedFramesAndJoinsPartialOnes() {
        val a = Iap2Frame(0x1D00).encode()
        val b = Iap2BodyBuilder.opaque(0xAA02).bytes(0, ByteArray(32) { it.toByte() }).build().encode()
        val c = Iap2Frame(0x5000).encode()
        // The first read ends three bytes into frame b's header, and c arrives joined to the end
        // of b. The reader has to keep partial bytes between reads and cut at each frame's length.
        val reader = reader(a + b.copyOf(3), b.copyOfRange(3, 20), b.copyOfRange(20, b.size) + c)
        assertEquals(listOf(0x1D00, 0xAA02, 0x5000), List(3) { reader.next(10)!!.messageId })
        assertNull(reader.next(10))
        // A declared length of 2 is smaller than the six-byte header, so the frame is rejected.
        assertThrows(Iap2ProtocolException::class.java) { reader(byteArrayOf(0x40, 0x40, 0, 2)).next(10) }
    }

    @Test
    fun fileTransferDatagramsBetweenFramesAssembleOneFileAnsweredWithStartAndSuccess() {
        val replies = mutableListOf<List<Int>>()
        val files = mutableListOf<Pair<Int, ByteArray>>()
        val transfer = Iap2FileTransfer {}
        // Wraps plain ints as bytes in a datagram envelope, so they reach the onDatagram callback
        // and not next().
        fun datagram(vararg bytes: Int) = Iap2Frame.datagram(ByteArray(bytes.size) { bytes[it].toByte() })
        // Three reads with datagrams before and after one ordinary frame. Each datagram goes to
        // the transfer, its replies are kept as unsigned ints, and any completed file is recorded.
        val reader = reader(
            datagram(0x81, 0x40, 9) + datagram(0x81, 0x04, 0, 0, 0, 0, 0, 0, 0, 3) + Iap2Frame(0x1D00).encode(),
            datagram(0x81, 0x80, 1) + datagram(0x81, 0x00, 2) + datagram(0x81, 0x40, 3),
            datagram(0x82, 0x04, 0) + datagram(0x82, 0x02) + datagram(0x82, 0xC0, 5),
        ) { transfer.receive(it) { reply -> replies += reply.map { b -> b.toInt() and 0xFF } }?.let(files::add) }
        assertEquals(0x1D00, reader.next(10)!!.messageId)
        // Only the ordinary frame comes out of next(); the datagrams are consumed on the way.
        assertNull(reader.next(10))
        // Stream 0x81 is answered 0x01 and then 0x05, while stream 0x82 only gets 0x01 and
        // produces no file.
        assertEquals(listOf(listOf(0x81, 0x01), listOf(0x81, 0x05), listOf(0x82, 0x01)), replies)
        assertEquals(0x81, files.single().first)
        assertArrayEquals(byteArrayOf(1, 2, 3), files.single().second)
    }

    @Test
    fun bodyGroupsAndNumbersReadBackAndMalformedBodiesAreRejected() {
        // Group 0 nests a string and a u32. Then come a u16 and an empty parameter 2, so the
        // reader sees three top-level ids.
        val body = Iap2BodyBuilder.opaque(0x5001).group(0) { string(1, "Song"); u32(4, 215_000L) }.u16(1, 0xBEEF).none(2).build()
        val params = Iap2BodyReader.of(body).list()
        assertEquals(listOf(0, 1, 2), params.map { it.id })
        // A group's payload is itself a parameter list, read by its own reader.
        val group = Iap2BodyReader(params[0].payload).list()
        assertEquals("Song", Iap2BodyReader.string(group[0]))
        assertEquals(215_000L, Iap2BodyReader.number(group[1]))
        assertEquals(0xBEEFL, Iap2BodyReader.number(params[1]))
        assertEquals(0, params[2].payload.size)
        // In order: a length of 4 with only 3 bytes present, a length of 3 below the 4-byte
        // parameter header, and a length of 6 with only 5 bytes present.
        for (bad in listOf(byteArrayOf(0, 4, 0), byteArrayOf(0, 3, 0, 0), byteArrayOf(0, 6, 0, 0, 1))) {
            assertThrows(Iap2ProtocolException::class.java) { Iap2BodyReader(bad).list() }
        }
    }

    @Test
    fun rejectionListsTheRejectedIdsSortedAndPadded() {
        // The ids are given unordered. The message lists them ascending as four-digit hex,
        // followed by the message id and the body.
        val message = Iap2IdentificationException.Rejected(setOf(0x16, 0x5), byteArrayOf(0, 4, 0, 0x16)).message!!
        assertTrue(message, message.startsWith("iAP2 identification rejected parameters [0x0005, 0x0016]; raw 0x1d03 body="))
    }
}
