/*
 * Part of the STAND-IN iPhone: the short H.264 screen stream it sends. Baseline profile, every
 * picture an IDR of I_PCM macroblocks filled with one flat colour, so any decoder (MediaCodec,
 * WebCodecs) can decode it without an encoder on this machine.
 */
package com.evvelin.xcertplay.standin

import java.io.ByteArrayOutputStream

class H264TestStream(val width: Int, val height: Int) {
    private val mbWidth = (width + 15) / 16
    private val mbHeight = (height + 15) / 16

    val sps: ByteArray = nal(0x67) {
        bits(66, 8); bits(0xC0, 8); bits(30, 8) // baseline, constrained, level 3.0
        ue(0); ue(0); ue(2); ue(1); bits(0, 1) // sps id, max frame num, poc type 2, 1 ref, no gaps
        ue(mbWidth - 1); ue(mbHeight - 1); bits(1, 1); bits(1, 1) // frame MBs only, direct 8x8
        val cropRight = (mbWidth * 16 - width) / 2
        val cropBottom = (mbHeight * 16 - height) / 2
        if (cropRight > 0 || cropBottom > 0) {
            bits(1, 1); ue(0); ue(cropRight); ue(0); ue(cropBottom)
        } else {
            bits(0, 1)
        }
        bits(0, 1) // no VUI
    }

    val pps: ByteArray = nal(0x68) {
        ue(0); ue(0); bits(0, 1); bits(0, 1); ue(0); ue(0); ue(0); bits(0, 1); bits(0, 2)
        se(0); se(0); se(0); bits(1, 1); bits(0, 1); bits(0, 1)
    }

    /** The avcC record the screen stream's codec config carries. */
    val avcC: ByteArray = byteArrayOf(1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte()) +
        u16(sps.size) + sps + byteArrayOf(1) + u16(pps.size) + pps

    /** One IDR picture as a NAL unit (no start code); [shade] picks the luma level. */
    fun frame(index: Int, shade: Int): ByteArray = nal(0x65) {
        ue(0); ue(7); ue(0); bits(0, 4); ue(index and 1) // first MB, I slice, pps, frame_num, idr_pic_id
        bits(0, 1); bits(0, 1); se(0); ue(1) // no output of prior pics, short term, qp delta, no deblocking
        repeat(mbWidth * mbHeight) {
            ue(25) // I_PCM
            align()
            repeat(256) { bits(shade, 8) }
            repeat(128) { bits(0x80, 8) }
        }
    }

    private fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun nal(header: Int, body: BitWriter.() -> Unit): ByteArray {
        val rbsp = BitWriter().apply(body).trailing()
        val out = ByteArrayOutputStream().apply { write(header) }
        var zeros = 0
        for (byte in rbsp) {
            val value = byte.toInt() and 0xFF
            if (zeros == 2 && value <= 3) {
                out.write(3)
                zeros = 0
            }
            out.write(value)
            zeros = if (value == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private class BitWriter {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun bits(value: Int, width: Int) {
            for (i in width - 1 downTo 0) {
                current = (current shl 1) or ((value shr i) and 1)
                if (++count == 8) {
                    out.write(current)
                    current = 0
                    count = 0
                }
            }
        }

        fun ue(value: Int) {
            val code = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(code)
            bits(0, length - 1)
            bits(code, length)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun align() {
            while (count != 0) bits(0, 1)
        }

        fun trailing(): ByteArray {
            bits(1, 1)
            align()
            return out.toByteArray()
        }
    }
}
