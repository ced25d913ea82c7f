/*
 * Builds and reads a four-byte AudioSpecificConfig for one or two channels and 480- or 512-frame
 * packets. For accepted inputs, the bytes from audioSpecificConfig parse back to the same
 * Description.
 */
package com.evvelin.xcertplay.media

object AacEldFormat {
    const val DEFAULT_FRAMES_PER_PACKET = 480
    data class Description(
        val sampleRate: Int,
        val channels: Int,
        val framesPerPacket: Int
    )

    /**
     * List position is the 4-bit frequency index, so 48000 is index 3.
     */
    private val rates = listOf(
        96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000,
        22_050, 16_000, 12_000, 11_025, 8_000, 7_350
    )

    fun audioSpecificConfig(
        sampleRate: Int,
        channels: Int,
        framesPerPacket: Int = DEFAULT_FRAMES_PER_PACKET
    ): ByteArray {
        require(sampleRate in rates && channels in 1..2)
        require(framesPerPacket == 480 || framesPerPacket == 512)
        /**
         * A 5-bit escape of 31 followed by a 6-bit 7 gives 7 + 32 = 39, the value parse requires.
         */
        var bits = "11111"
        bits += "000111"
        bits += rates.indexOf(sampleRate).toString(2).padStart(4, '0')
        bits += channels.toString(2).padStart(4, '0')
        bits += if (framesPerPacket == 480) "1" else "0"
        bits += "00000000"
        /**
         * 5 + 6 + 4 + 4 + 1 + 8 = 28 bits, padded to 32, which gives four bytes.
         */
        bits = bits.padEnd((bits.length + 7) / 8 * 8, '0')
        return bits.chunked(8).map { it.toInt(2).toByte() }.toByteArray()
    }

    /**
     * A read past the end or a failed requirement yields null instead of throwing.
     */
    fun parse(bytes: ByteArray): Description? = runCatching {
        var position = 0
        fun read(count: Int): Int {
            require(position + count <= bytes.size * 8)
            var value = 0
            repeat(count) {
                value = (value shl 1) or ((bytes[position / 8].toInt() ushr (7 - position % 8)) and 1)
                position++
            }
            return value
        }
        val firstObject = read(5).let { if (it == 31) read(6) + 32 else it }
        require(firstObject == 39)
        val frequencyIndex = read(4)
        // Index 15 means an explicit 24-bit rate follows; any other index outside the table fails.
        val sampleRate = if (frequencyIndex == 15) read(24) else rates.getOrNull(frequencyIndex) ?: error("Invalid frequency")
        val channels = read(4)
        require(channels in 1..2)
        val gaInfo = Description(sampleRate, channels, if (read(1) == 1) 480 else 512)
        require(read(3) == 0 && read(1) == 0 && read(4) == 0)
        gaInfo
    }.getOrNull()
}
