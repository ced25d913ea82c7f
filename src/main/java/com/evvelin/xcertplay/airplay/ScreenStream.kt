package com.evvelin.xcertplay.airplay

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

// Hex of at most min(limit, length) leading bytes.
private fun ByteArray.hexPrefix(length: Int, limit: Int = size): String {
    return copyOf(minOf(limit, length)).toHexString()
}

// Reads an unsigned 32-bit little-endian value (returned as a raw Int).
private fun readU32Le(source: ByteArray, offset: Int): Int {
    // Masking with 0xFF stops sign extension; bytes 01 00 00 80 give 0x80000001, a negative Int.
    // Needs offset + 3 inside source.
    return (source[offset].toInt() and 0xFF) or
        ((source[offset + 1].toInt() and 0xFF) shl 8) or
        ((source[offset + 2].toInt() and 0xFF) shl 16) or
        ((source[offset + 3].toInt() and 0xFF) shl 24)
}

/**
 * One screen stream: the phone connects to [port] and sends packets back to back, each a 128-byte
 * little-endian header (payload size u32, payload type u16, flags u16, NTP timestamp u64) and its
 * payload. Codec config records go to [sink] as they are; frames of 4-byte big-endian length-prefixed
 * NAL units become Annex-B access units leased from [pool].
 */
internal class ScreenStream(
    private val session: AirPlaySession,
    override val type: Int,
    private val codec: VideoCodec,
    private val uuid: String,
    private val sink: MediaSink,
    private val pool: VideoBufferPool,
    private val log: (String) -> Unit,
    private val videoPacketLog: ((Int, VideoCodec, Long, ByteArray, ByteArray, Int, ByteArray?, Int) -> Unit)?,
    private val onConnected: () -> Unit,
) : MediaStream {
    private val server = ServerSocket(0)
    private var socket: Socket? = null
    @Volatile private var stopped = false
    private var active = false
    private var config = ByteArray(0)

    val port: Int get() = server.localPort

    @Volatile override var packets = 0L
        private set

    fun start() {
        Thread({ run() }, "carplay-screen-$type").apply { isDaemon = true }.start()
    }

    private fun run() {
        try {
            val connection = server.accept()
            safeClose(server)
            synchronized(this) {
                if (stopped) return safeClose(connection)
                socket = connection
                active = true
            }
            sink.onScreenStreamActive(type, true)
            sink.onVideoRecoveryHandler(type) {
                session.sendCommand(if (type == 110) mainScreenKeyFrameCommand() else screenKeyFrameCommand(uuid))
            }
            onConnected()
            val input = DataInputStream(BufferedInputStream(connection.getInputStream()))
            val header = ByteArray(HEADER_SIZE)
            while (true) {
                input.readFully(header)
                receive(input, header)
            }
        } catch (_: EOFException) {
            log("screen $type: stream closed")
        } catch (e: Exception) {
            if (!stopped) log("screen $type: ${e.message ?: e}")
        } finally {
            stop()
        }
    }

    private fun receive(input: DataInputStream, header: ByteArray) {
        val size = readU32Le(header, 0)
        if (size < 0) throw IOException("payload of ${size.toUInt()} bytes")
        val payloadType = readU32Le(header, 4) and 0xFFFF
        when (payloadType) {
            PAYLOAD_FRAME -> {
                val lease = pool.acquire(size)
                input.readFully(lease.bytes, 0, size)
                packets++
                // Bytes 8..11 are the low 32 bits of the timestamp, the fraction of a second.
                val ntpLowUs = (readU32Le(header, 8).toLong() and 0xFFFFFFFFL) * 1_000_000L ushr 32
                videoPacketLog?.invoke(type, codec, ntpLowUs, config, ByteArray(0), 8, lease.bytes, size)
                if (toAnnexB(lease.bytes, size)) {
                    sink.onVideoFrame(type, VideoAccessUnit(lease, size))
                } else {
                    log("screen $type: bad NAL lengths in ${size}B frame ${lease.bytes.hexPrefix(size, 16)}")
                    lease.close()
                }
            }
            PAYLOAD_CONFIG -> {
                config = ByteArray(size).also { input.readFully(it) }
                log("screen $type: $codec config ${size}B ${config.hexPrefix(size, 16)}")
                sink.onVideoCodec(type, codec)
                sink.onVideoConfig(type, config)
            }
            PAYLOAD_HEARTBEAT -> input.readFully(ByteArray(size))
            else -> {
                input.readFully(ByteArray(size))
                log("screen $type: skipped payload type $payloadType (${size}B)")
            }
        }
    }

    // Replaces each 4-byte big-endian NAL length with a start code in place; false when the
    // lengths do not add up to size.
    private fun toAnnexB(bytes: ByteArray, size: Int): Boolean {
        var offset = 0
        while (offset <= size - 4) {
            val length = Integer.reverseBytes(readU32Le(bytes, offset))
            if (length < 0 || length > size - offset - 4) return false
            START_CODE.copyInto(bytes, offset)
            offset += 4 + length
        }
        return offset == size
    }

    override fun stop() {
        val wasActive = synchronized(this) {
            stopped = true
            active.also { active = false }
        }
        safeClose(server)
        safeClose(socket)
        if (wasActive) {
            sink.onVideoRecoveryHandler(type, null)
            sink.onScreenStreamActive(type, false)
        }
    }

    private companion object {
        const val HEADER_SIZE = 128
        const val PAYLOAD_FRAME = 0
        const val PAYLOAD_CONFIG = 1
        const val PAYLOAD_HEARTBEAT = 2
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
