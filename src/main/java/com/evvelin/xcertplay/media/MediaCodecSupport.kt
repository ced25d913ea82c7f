package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.airplay.VideoCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Conversions between the stream's H.264/HEVC/AAC/PCM forms and what MediaCodec and AudioTrack take. */
object MediaCodecSupport {
    private val AAC_RATES = listOf(
        96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000,
        22_050, 16_000, 12_000, 11_025, 8_000, 7_350
    )
    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    /** MPEG-4 sampling frequency index, e.g. 44100 gives 4. */
    fun aacFrequencyIndex(sampleRate: Int): Int =
        AAC_RATES.indexOf(sampleRate).also { require(it >= 0) { "no AAC frequency index for $sampleRate Hz" } }

    /** Annex-B access unit → each NAL unit behind a 4-byte big-endian length; empty when no NAL is found. */
    fun toLengthPrefixed(annexB: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(annexB.size + 16)
        for (nal in nalUnits(annexB, annexB.size)) {
            val length = nal.last - nal.first + 1
            out.write(ByteBuffer.allocate(4).putInt(length).array())
            out.write(annexB, nal.first, length)
        }
        return out.toByteArray()
    }

    /** True when the first [size] bytes (Annex-B) hold an H.264 IDR slice or an HEVC IRAP picture. */
    fun isKeyFrame(codec: VideoCodec, bytes: ByteArray, size: Int): Boolean =
        nalUnits(bytes, size).any { nal ->
            val header = bytes[nal.first].toInt()
            when (codec) {
                VideoCodec.H264 -> (header and 0x1F) == 5
                VideoCodec.H265 -> ((header shr 1) and 0x3F) in 16..23
            }
        }

    /**
     * The csd buffers MediaCodec needs from the stream's avcC (H.264: csd-0 the SPS, csd-1 the PPS) or
     * hvcC record (HEVC: csd-0 the VPS, SPS and PPS), each NAL unit behind a start code.
     */
    fun codecSpecificData(codec: VideoCodec, record: ByteArray): List<ByteArray> {
        val buffer = ByteBuffer.wrap(record)
        fun nal(): ByteArray = ByteArray(buffer.short.toInt() and 0xFFFF).also { buffer.get(it) }
        fun annexB(nals: List<ByteArray>): ByteArray =
            nals.fold(ByteArray(0)) { joined, nal -> joined + START_CODE + nal }
        return when (codec) {
            VideoCodec.H264 -> {
                // version, profile, compatibility, level, length size; then the SPS count in the low 5 bits.
                buffer.position(5)
                val sps = List(buffer.get().toInt() and 0x1F) { nal() }
                val pps = List(buffer.get().toInt() and 0xFF) { nal() }
                listOf(annexB(sps), annexB(pps))
            }
            VideoCodec.H265 -> {
                // 22 bytes of profile and format fields, then arrays of one NAL type each.
                buffer.position(22)
                val nals = List(buffer.get().toInt() and 0xFF) {
                    buffer.get()
                    List(buffer.short.toInt() and 0xFFFF) { nal() }
                }.flatten()
                listOf(annexB(nals))
            }
        }
    }

    /** 7-byte ADTS header (AAC-LC, no CRC) for one access unit of [payloadSize] bytes. */
    fun adtsHeader(sampleRate: Int, channels: Int, payloadSize: Int): ByteArray {
        val length = payloadSize + 7
        // Profile is the object type minus one: 1 for LC.
        val profile = 1
        val frequencyIndex = aacFrequencyIndex(sampleRate)
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            ((profile shl 6) or (frequencyIndex shl 2) or (channels shr 2)).toByte(),
            (((channels and 3) shl 6) or (length shr 11)).toByte(),
            (length shr 3).toByte(),
            (((length and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte(),
        )
    }

    /** Swaps the bytes of each 16-bit sample: big-endian L16 ↔ Android's little-endian PCM. */
    fun swap16(pcm: ByteArray): ByteArray =
        ByteArray(pcm.size and 1.inv()).also { out ->
            for (i in out.indices step 2) {
                out[i] = pcm[i + 1]
                out[i + 1] = pcm[i]
            }
        }

    /** Index ranges of the NAL units (start codes and trailing zero bytes left out) in the first [size] bytes. */
    private fun nalUnits(bytes: ByteArray, size: Int): List<IntRange> {
        val starts = mutableListOf<Int>()
        var i = 0
        while (i + 2 < size) {
            if (bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0 && bytes[i + 2].toInt() == 1) {
                starts += i + 3
                i += 3
            } else {
                i++
            }
        }
        return starts.mapIndexedNotNull { n, start ->
            var end = if (n + 1 < starts.size) starts[n + 1] - 3 else size
            // Drops the leading zero of a following 4-byte start code.
            while (end > start && bytes[end - 1].toInt() == 0) end--
            if (end > start) start until end else null
        }
    }
}
