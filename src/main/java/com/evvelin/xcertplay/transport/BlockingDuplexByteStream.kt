package com.evvelin.xcertplay.transport

import java.io.Closeable
import java.io.IOException

/** A byte link read and written with blocking calls bounded by timeouts (USB, RFCOMM or the AirPlay tunnel). */
interface BlockingDuplexByteStream : Closeable {
    /** The next chunk of bytes, or null when nothing arrived within [timeoutMillis]. */
    @Throws(IOException::class)
    fun read(timeoutMillis: Long): ByteArray?

    @Throws(IOException::class)
    fun write(data: ByteArray, timeoutMillis: Int)
}
