package com.evvelin.xcertplay.media

import java.io.Closeable
import io.github.jaredmdobson.concentus.OpusException

/** Swappable Opus encoder. */
interface OpusBackend : Closeable {
    /** Backend identifier. */
    val name: String

    /**
     * Encode PCM and return zero or more complete Opus packets.
     */
    @Throws(OpusException::class)
    fun encode(pcm: ByteArray): List<ByteArray>
}
