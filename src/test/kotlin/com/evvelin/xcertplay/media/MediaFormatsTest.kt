/*
 * Tests pure format helpers. Annex B video is rewritten as length-prefixed NAL units. AAC-ELD
 * AudioSpecificConfig is built and parsed, with other object types or malformed bytes rejected.
 * VideoBufferPool reuses buffers only within its per-bucket count and total byte limit.
 */
package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.airplay.VideoBufferPool
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaFormatsTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun annexBBecomesLengthPrefixedNals() {
        // A 4-byte and a 3-byte start code; the zero before the next start code is not part of a NAL.
        val annexB = bytes(0, 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 4)
        // Each NAL gets a 4-byte big-endian length: 3 for 67 01 02, then 2 for 68 03 and 2 for 65
        // 04.
        assertArrayEquals(bytes(0, 0, 0, 3, 0x67, 1, 2, 0, 0, 0, 2, 0x68, 3, 0, 0, 0, 2, 0x65, 4), MediaCodecSupport.toLengthPrefixed(annexB))
        // Input without any start code gives no NALs at all.
        assertEquals(0, MediaCodecSupport.toLengthPrefixed(bytes(0x65, 1, 2)).size)
    }

    @Test
    fun aacEldConfigRoundTripsAndParseRejectsOthers() {
        val config = AacEldFormat.audioSpecificConfig(48_000, 1)
        assertArrayEquals(bytes(0xF8, 0xE6, 0x30, 0), config)
        // Parsing the default config gives 480 samples per frame. A 512-sample config for 44.1 kHz
        // stereo round-trips too, while 1024 cannot be built.
        assertEquals(AacEldFormat.Description(48_000, 1, 480), AacEldFormat.parse(config))
        assertEquals(AacEldFormat.Description(44_100, 2, 512), AacEldFormat.parse(AacEldFormat.audioSpecificConfig(44_100, 2, 512)))
        assertNull(AacEldFormat.parse(AacLcFormat.audioSpecificConfig(48_000, 1))) // object type 2
        assertNull(AacEldFormat.parse(bytes(0xF8, 0xE6))) // cut short
        assertNull(AacEldFormat.parse(bytes(0xF8, 0xE6, 0x38, 0))) // a set bit where zeros belong
        assertTrue(runCatching { AacEldFormat.audioSpecificConfig(48_000, 1, 1024) }.isFailure)
    }

    @Test
    fun videoBuffersAreReusedWithinTheirLimits() {
        val pool = VideoBufferPool(maxPerBucket = 2)
        val (a, b, c) = List(3) { pool.acquire(20_000) }
        // 20,000 bytes is rounded up to the 32,768-byte bucket.
        assertEquals(32_768, a.bytes.size)
        a.close()
        a.close() // recycled once only
        b.close()
        c.close() // over the bucket's count
        val again = List(3) { pool.acquire(30_000).bytes }
        // 30,000 falls in the same bucket. The two kept buffers come back last-released first, and
        // the third is new because c was not kept.
        assertEquals(listOf(b.bytes, a.bytes), again.take(2))
        assertTrue(again[2] !== c.bytes)
        val small = VideoBufferPool(maxRetainedBytes = 40_000)
        val (d, e) = List(2) { small.acquire(100) }
        val (f, g) = List(2) { small.acquire(20_000) }
        d.close(); e.close(); f.close(); g.close() // 16 + 16 KiB fit, a 32 KiB buffer does not
        assertEquals(16_384, d.bytes.size)
        // f's buffer was not kept, so the same size gets a fresh array.
        assertNotSame(f.bytes, small.acquire(20_000).bytes)
    }
}
