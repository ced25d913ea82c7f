/*
 * Turns a stream of PCM chunks of any length into Opus packets, one per whole 20 ms frame. Bytes
 * left over from a call are prepended to the next call's input. Each encoded packet goes into one
 * reused buffer and is copied out at its real length.
 */
package com.evvelin.xcertplay.media

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusException

/** [OpusBackend] on Concentus (pure Java): 20 ms VoIP frames of 16-bit little-endian PCM. */
class ConcentusOpusBackend(sampleRate: Int, channels: Int = 1) : OpusBackend {
    override val name = "concentus"
    private val encoder = OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP)
    /**
     * At 48000 Hz this gives 960 samples, so mono frames are 1920 bytes.
     */
    private val frameSize = sampleRate / 50
    private val frameBytes = frameSize * channels * 2
    private val packet = ByteArray(MAX_PACKET_BYTES)
    // PCM short of a whole frame waits here for the next call.
    private var pending = ByteArray(0)

    @Throws(OpusException::class)
    override fun encode(pcm: ByteArray): List<ByteArray> {
        val input = pending + pcm
        val packets = mutableListOf<ByteArray>()
        var offset = 0
        while (input.size - offset >= frameBytes) {
            val length = encoder.encode(input, offset, frameSize, packet, 0, packet.size)
            // Copied because `packet` is overwritten by the next encode.
            packets += packet.copyOf(length)
            offset += frameBytes
        }
        // Fewer than `frameBytes` bytes stay here; an input shorter than one frame yields an empty
        // list.
        pending = input.copyOfRange(offset, input.size)
        return packets
    }

    override fun close() = Unit

    private companion object {
        const val MAX_PACKET_BYTES = 1275
    }
}
