/*
 * Handles AirPlay stream setup for the CarPlay media side and includes small helpers for plist
 * integers and key-frame commands. Each onScreen or onAudio call builds a MediaStream, registers
 * it in streams under its connection id (stopping any stream it replaces), starts its receiving
 * thread and returns the local port. onDataStream opens a one-shot TCP listener whose accepted
 * socket is wrapped as SocketByteStream and offered to the tunnel handler. onTeardown removes one
 * stream, while onSessionClosed and close stop them all and close the tunnel sockets; every change
 * in the stream count is reported through onStreamsChanged.
 */
package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * A port is returned only when the microphone is enabled, the stream type is 100 and dataPort is a
 * number in 1..65535; for example, a dataPort of 70000 or 0 gives null.
 */
fun requestedMicrophonePort(microphoneEnabled: Boolean, type: Int, stream: Map<String, Any?>): Int? {
    if (!microphoneEnabled || type != 100) return null
    val port = (stream["dataPort"] as? Number)?.toLong() ?: return null
    return port.takeIf { it in 1..65535 }?.toInt()
}

/**
 * Reads signed JVM integers as unsigned, so Long -1 gives "18446744073709551615" and Byte -1 gives
 * "255"; other Number types go through toLong() first.
 */
fun unsignedPlistDecimal(value: Any?): String? =
    when (value) {
        is Long -> java.lang.Long.toUnsignedString(value)
        is Int -> Integer.toUnsignedString(value)
        is Short -> (value.toInt() and 0xFFFF).toString()
        is Byte -> (value.toInt() and 0xFF).toString()
        // BigInteger preserves UINT64 values above Long.MAX_VALUE. Signed
        // negative values have no valid unsigned decimal representation.
        is BigInteger -> value.takeIf { it.signum() >= 0 }?.toString()
        is Number -> java.lang.Long.toUnsignedString(value.toLong())
        else -> null
    }

// A Java signed Long cannot represent 2^63..2^64-1, so negative Long/Int
// values are reinterpreted as unsigned and returned as a BigInteger.
// A missing value becomes 0.
fun unsignedPlistInteger(value: Any?): Any? =
    when (value) {
        is Long -> if (value < 0L) BigInteger(java.lang.Long.toUnsignedString(value)) else value
        is Int -> if (value < 0) BigInteger(Integer.toUnsignedString(value)) else value
        null -> 0L
        else -> value
    }

/**
 * The main screen's key-frame request carries empty params; screenKeyFrameCommand targets one
 * display by putting its uuid in params.
 */
fun mainScreenKeyFrameCommand(): Map<String, Any> =
    linkedMapOf(
        "type" to "forceKeyFrame",
        "params" to emptyMap<String, Any>(),
    )

fun screenKeyFrameCommand(displayUuid: String): Map<String, Any> =
    linkedMapOf(
        "type" to "forceKeyFrame",
        "params" to linkedMapOf("uuid" to displayUuid),
    )

/** One running stream of the session, kept by its stream connection id. */
internal interface MediaStream {
    val type: Int
    // Read by onFeedback while the stream's own thread updates it.
    val packets: Long
    fun stop()
}

/**
 * The AirPlay media side: answers the receiver's stream setups with local sockets, feeds the screen
 * streams, audio RTP and microphone to [sink], and hands the wireless iAP2 tunnel to the handler
 * given to [setIapTunnelHandler].
 */
class CarPlayMediaEngine(
    private val sink: MediaSink,
    private val microphoneEnabled: Boolean,
    private val log: (String) -> Unit,
    private val videoPacketLog: ((Int, VideoCodec, Long, ByteArray, ByteArray, Int, ByteArray?, Int) -> Unit)?,
    private val onScreenStarted: (type: Int, width: Int, height: Int) -> Unit,
    private val onStreamsChanged: (count: Int) -> Unit,
) : AirPlayMediaHandler {
    /**
     * One buffer pool is shared by all screen streams of this engine.
     */
    private val pool = VideoBufferPool()
    /**
     * Concurrent because session callbacks, feedback and close() all touch it; the key is the
     * stream connection id, so a second setup with the same id replaces the first.
     */
    private val streams = ConcurrentHashMap<Int, MediaStream>()
    /**
     * Holds the tunnel listeners and any accepted links so close() can close them, which also
     * unblocks a pending accept().
     */
    private val tunnels = ConcurrentHashMap.newKeySet<Closeable>()
    /**
     * Volatile because it is set by the caller and read on the tunnel thread.
     */
    @Volatile private var iapTunnelHandler: ((BlockingDuplexByteStream) -> Boolean)? = null

    /**
     * A missing type, width or height throws IOException through int(). Any codec other than
     * "hevc" is treated as H.264, and a missing uuid becomes "".
     */
    override fun onScreen(session: AirPlaySession, streamConnectionId: Int, stream: Map<String, Any?>): Int {
        val type = int(stream, "type")
        val width = int(stream, "width")
        val height = int(stream, "height")
        val codec = if (stream["codec"] == "hevc") VideoCodec.H265 else VideoCodec.H264
        val screen = ScreenStream(
            session, type, codec, stream["uuid"] as? String ?: "", sink, pool, log, videoPacketLog,
        ) { onScreenStarted(type, width, height) }
        // Registering before start() makes sure a stream replaced under the same id is stopped
        // first.
        add(streamConnectionId, screen)
        screen.start()
        log("screen $type: $codec ${width}x$height on port ${screen.port}")
        return screen.port
    }

    /**
     * The audioFormat mask must be exactly one known bit, or IOException is thrown. A microphone
     * is set up only when a valid port is requested and audioInputFormat is also one known bit; it
     * reuses the stream's audioType and framesPerPacket.
     */
    override fun onAudio(session: AirPlaySession, streamConnectionId: Int, stream: Map<String, Any?>): Map<String, Any?> {
        val type = int(stream, "type")
        val audioType = stream["audioType"] as? String ?: "default"
        val framesPerPacket = (stream["framesPerPacket"] as? Number)?.toInt()
        val mask = (stream["audioFormat"] as? Number)?.toLong() ?: 0L
        val format = CarPlayAudioFormats.format(mask, audioType, framesPerPacket)
            ?: throw IOException("audio $type: unknown audioFormat 0x${mask.toString(16)}")
        val microphone = requestedMicrophonePort(microphoneEnabled, type, stream)?.let { port ->
            (stream["audioInputFormat"] as? Number)?.toLong()?.let { input ->
                CarPlayAudioFormats.format(input, audioType, framesPerPacket)
                    ?.let { MicrophoneConfig(it, session.remoteAddress, port) }
            }
        }
        // The stream is told whether a microphone exists so its stop() can also report the
        // microphone as stopped.
        val audio = AudioStream(type, format, microphone != null, sink, log)
        add(streamConnectionId, audio)
        audio.start()
        log("audio $type $audioType: $format on port ${audio.port}")
        microphone?.let {
            log("microphone $type: ${it.format} to ${it.address.hostAddress}:${it.port}")
            sink.onMicrophoneStarted(type, it)
        }
        return linkedMapOf("type" to type, "dataPort" to audio.port)
    }

    override fun onDataStream(session: AirPlaySession, stream: Map<String, Any?>): Map<String, Any?> {
        val server = ServerSocket(0)
        // The listener is tracked before the thread starts so close() can still interrupt its
        // accept().
        tunnels += server
        Thread({ runTunnel(server) }, "carplay-iap2-tunnel").apply { isDaemon = true }.start()
        log("iAP2 tunnel on port ${server.localPort}")
        return linkedMapOf("dataPort" to server.localPort)
    }

    /** A handler that accepts the link keeps it open; it is closed with the engine. */
    private fun runTunnel(server: ServerSocket) {
        var link: SocketByteStream? = null
        var accepted = false
        try {
            link = SocketByteStream(server.accept()).also { tunnels += it }
            val handler = iapTunnelHandler ?: return log("iAP2 tunnel: no handler")
            accepted = handler(link)
            log("iAP2 tunnel ${if (accepted) "taken over" else "refused"}")
        } catch (e: Exception) {
            // Accept failures, such as close() shutting the listener, leave link null and are not
            // logged.
            if (link != null) log("iAP2 tunnel: ${e.message ?: e}")
        } finally {
            safeClose(server)
            tunnels -= server
            if (!accepted) {
                safeClose(link)
                link?.let { tunnels -= it }
            }
        }
    }

    override fun setIapTunnelHandler(handler: ((BlockingDuplexByteStream) -> Boolean)?) {
        iapTunnelHandler = handler
    }

    /**
     * Takes a snapshot of each stream's type and packet count at the time of the call.
     */
    override fun onFeedback(session: AirPlaySession): Map<String, Any?> =
        linkedMapOf("streams" to streams.values.map { linkedMapOf("type" to it.type, "packets" to it.packets) })

    /**
     * An unknown or already removed id is ignored without notifying.
     */
    override fun onTeardown(session: AirPlaySession, streamConnectionId: Int) {
        val stream = streams.remove(streamConnectionId) ?: return
        stream.stop()
        onStreamsChanged(streams.size)
    }

    override fun onSessionClosed(session: AirPlaySession) = close()

    /** Stops every stream and the tunnel. */
    fun close() {
        // remove() returns null for an id that a concurrent teardown already took, so no stream is
        // stopped twice.
        streams.keys.forEach { id -> streams.remove(id)?.stop() }
        // Tunnels stay in the set after closing; closing again is handled by safeClose.
        tunnels.forEach { safeClose(it) }
        onStreamsChanged(streams.size)
    }

    private fun add(streamConnectionId: Int, stream: MediaStream) {
        // put() returns any stream previously stored under this id, which is stopped here.
        streams.put(streamConnectionId, stream)?.stop()
        onStreamsChanged(streams.size)
    }

    private fun int(stream: Map<String, Any?>, key: String): Int =
        (stream[key] as? Number)?.toInt() ?: throw IOException("stream without $key: $stream")
}

/** Receives one audio stream's RTP packets on an ephemeral UDP port. */
private class AudioStream(
    override val type: Int,
    private val format: AudioFormat,
    private val microphone: Boolean,
    private val sink: MediaSink,
    private val log: (String) -> Unit,
) : MediaStream {
    /**
     * The socket binds an ephemeral port when constructed, so port is known before start().
     */
    private val socket = DatagramSocket()

    val port: Int get() = socket.localPort

    /**
     * Incremented only by the receive thread and volatile so onFeedback sees current values.
     */
    @Volatile override var packets = 0L
        private set

    fun start() {
        Thread({ run() }, "carplay-audio-$type").apply { isDaemon = true }.start()
    }

    private fun run() {
        // One buffer is reused for every receive; each packet is copied out so the sink gets its
        // own array.
        val buffer = ByteArray(MAX_DATAGRAM)
        try {
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                // Datagrams shorter than the 12-byte RTP header are dropped and not counted.
                if (packet.length < RTP_HEADER) continue
                val rtp = buffer.copyOf(packet.length)
                // Bytes 4..7 hold the RTP timestamp, read big-endian as a signed Int.
                val timestamp = ByteBuffer.wrap(rtp).getInt(4)
                // The first accepted packet triggers onAudioStarted before its onAudioRtp call.
                if (packets++ == 0L) sink.onAudioStarted(type, format, timestamp)
                sink.onAudioRtp(type, format, rtp, timestamp)
            }
        } catch (e: Exception) {
            // stop() closes the socket, which makes receive() throw; that case is not logged.
            if (!socket.isClosed) log("audio $type: ${e.message ?: e}")
        }
    }

    /**
     * Closing the socket ends the thread's loop, and the sink is notified regardless of whether
     * any packet arrived.
     */
    override fun stop() {
        socket.close()
        sink.onAudioStopped(type)
        if (microphone) sink.onMicrophoneStopped(type)
    }

    private companion object {
        const val RTP_HEADER = 12
        /**
         * Big enough for any UDP datagram, so payloads are not truncated.
         */
        const val MAX_DATAGRAM = 65_536
    }
}

/** The tunnel's TCP socket as a byte link: a read that times out gives null, the end of the stream throws. */
private class SocketByteStream(private val socket: Socket) : BlockingDuplexByteStream {
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()
    private val buffer = ByteArray(16 * 1024)

    override fun read(timeoutMillis: Long): ByteArray? {
        // Java treats a soTimeout of 0 as infinite, so the value is clamped to at least 1 ms; 0
        // becomes 1, and values above Int.MAX_VALUE are capped.
        socket.soTimeout = timeoutMillis.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        val count = try {
            // The single read buffer means each call returns at most 16 KiB, copied so later reads
            // do not overwrite it.
            input.read(buffer)
        } catch (_: SocketTimeoutException) {
            return null
        }
        if (count < 0) throw EOFException("iAP2 tunnel closed")
        return buffer.copyOf(count)
    }

    // Socket writes cannot time out; the timeout is for links that can.
    override fun write(data: ByteArray, timeoutMillis: Int) {
        output.write(data)
        output.flush()
    }

    override fun close() = socket.close()
}
