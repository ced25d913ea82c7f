/*
 * STAND-IN for an iPhone (a device that can't be had here). It speaks the iAP2 control messages
 * the head unit expects (identification, accepted or rejected on request; MFi authentication,
 * checking the coprocessor's signature against its certificate; HID; vehicle status; location; now
 * playing, its artwork in the file-transfer session; Wi-Fi details), then opens AirPlay on the stand-in receiver's plain protocol: a short
 * H.264 screen stream, audio RTP, the microphone, and the iAP2 tunnel when wireless. It records
 * what the head unit sends it in [received], [contacts] and counters, so a run can print them.
 */
package com.evvelin.xcertplay.standin

import com.evvelin.xcertplay.airplay.AirPlayReceiver
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class StandInIphone(
    private val airPlayPort: Int,
    private val rejectIdentification: Boolean = false,
    /** Vehicle-status parameter ids to ask for, and location components to ask for (empty: none). */
    private val vehicleStatusIds: List<Int> = emptyList(),
    private val locationComponents: List<Int> = emptyList(),
    private val clusterScreen: Boolean = false,
) {
    val received = CopyOnWriteArrayList<String>()
    val contacts = CopyOnWriteArrayList<String>()
    val hidReports = CopyOnWriteArrayList<Int>()
    val microphonePackets = AtomicInteger()
    @Volatile var advertised: Map<String, Any?> = emptyMap()
        private set
    @Volatile var wireless = false
        private set
    @Volatile var identifications = 0
        private set

    private val pending = ByteArrayOutputStream()
    @Volatile private var link: ((ByteArray) -> Unit)? = null
    private var certificate: X509Certificate? = null
    private var challenge = ByteArray(0)
    private var control: OutputStream? = null
    private val screens = mutableMapOf<Int, OutputStream>()
    private val stream = H264TestStream(320, 180)

    /** The link is up: the phone starts identification, as an iPhone does. */
    fun connect(send: (ByteArray) -> Unit, overWireless: Boolean) {
        wireless = overWireless
        synchronized(pending) { pending.reset() }
        link = send
        send(Iap2BodyBuilder.opaque(0x1D00).build())
    }

    /** Bytes the head unit wrote on the current link. */
    fun onBytes(bytes: ByteArray) {
        val frames = synchronized(pending) {
            pending.write(bytes)
            val all = pending.toByteArray()
            var offset = 0
            val out = mutableListOf<ByteArray>()
            while (all.size - offset >= 4) {
                val length = ((all[offset + 2].toInt() and 0xFF) shl 8) or (all[offset + 3].toInt() and 0xFF)
                if (all.size - offset < length) break
                out += all.copyOfRange(offset, offset + length)
                offset += length
            }
            pending.reset()
            pending.write(all, offset, all.size - offset)
            out
        }
        frames.forEach { if (it[1] == 0x40.toByte()) handle(Iap2Frame.decode(it)) else fileTransfer(it.copyOfRange(4, it.size)) }
    }

    /** The album artwork, sent in the file-transfer session when the head unit answers its setup with start. */
    private fun fileTransfer(datagram: ByteArray) {
        // The artwork is always this one file, read relative to the working directory, where a
        // real phone sends the cover of what is playing.
        val artwork = File("src/main/res/mipmap/ic_launcher.png").readBytes()
        when (datagram[1].toInt()) {
            0x01 -> artwork.toList().chunked(48).forEachIndexed { index, chunk ->
                val control = (if (index == 0) 0x80 else 0) or (if ((index + 1) * 48 >= artwork.size) 0x40 else 0)
                link?.invoke(Iap2Frame.datagram(byteArrayOf(ARTWORK_ID.toByte(), control.toByte()) + chunk))
            }
            0x05 -> received += "Artwork ${artwork.size} bytes delivered"
        }
    }

    private fun send(frame: Iap2Frame) = link?.invoke(frame.encode())

    private fun params(frame: Iap2Frame) = Iap2BodyReader.of(frame).list()

    private fun handle(frame: Iap2Frame) {
        when (frame.messageId) {
            0x1D01 -> {
                identifications++
                val name = params(frame).firstOrNull { it.id == 0 }?.let(Iap2BodyReader::string)
                received += "IdentificationInformation from $name"
                if (rejectIdentification) {
                    send(Iap2BodyBuilder.opaque(0x1D03).none(0x15).none(0x16).build())
                } else {
                    send(Iap2BodyBuilder.opaque(0x1D02).build())
                    send(Iap2BodyBuilder.opaque(0xAA00).build())
                }
            }
            0xAA01 -> {
                val der = params(frame).first { it.id == 0 }.payload
                val cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
                certificate = cert
                received += "AuthenticationCertificate ${cert.subjectX500Principal.name}"
                challenge = ByteArray(32).also(SecureRandom()::nextBytes)
                send(Iap2BodyBuilder.opaque(0xAA02).bytes(0, challenge).build())
            }
            0xAA03 -> {
                val cert = certificate ?: return
                val algorithm = if (cert.publicKey.algorithm == "RSA") "SHA1withRSA" else "SHA256withECDSA"
                val ok = Signature.getInstance(algorithm).run {
                    initVerify(cert.publicKey)
                    update(challenge)
                    verify(params(frame).first { it.id == 0 }.payload)
                }
                received += "AuthenticationResponse ${if (ok) "verified" else "INVALID"}"
                send(Iap2BodyBuilder.opaque(if (ok) 0xAA05 else 0xAA04).build())
                if (!ok) return
                if (wireless) send(Iap2BodyBuilder.opaque(0x5702).build()) else startAirPlay()
                requestVehicleData()
            }
            0x6800 -> received += "StartHID"
            0x6802 -> params(frame).firstOrNull { it.id == 1 }?.let { hidReports += it.payload[0].toInt() and 0xFF }
            0x6803 -> received += "StopHID"
            0xA101 -> received += "VehicleStatusUpdate " + params(frame).joinToString { "${it.id}=${Iap2BodyReader.number(it)}" }
            0xFFFB -> params(frame).forEach { received += "Location ${Iap2BodyReader.string(it)}" }
            0x5000 -> {
                send(Iap2BodyBuilder.opaque(0x5001)
                    .group(0) { string(1, "Stand-in Song"); u32(4, 215_000L); string(6, "Stand-in Album"); string(12, "Stand-in Artist"); u8(26, ARTWORK_ID) }
                    .group(1) { u8(0, 1); u32(1, 12_000L) }
                    .build())
                val size = File("src/main/res/mipmap/ic_launcher.png").length()
                link?.invoke(Iap2Frame.datagram(byteArrayOf(ARTWORK_ID.toByte(), 0x04) + ByteArray(8) { (size shr (56 - 8 * it)).toByte() }))
            }
            0x5703 -> {
                val values = params(frame).associate { it.id to it.payload }
                received += "WiFiConfiguration ssid=${values[0]?.let(::text)} passphrase=${values[1]?.let(::text)} channel=${values[3]?.get(0)}"
                startAirPlay()
            }
            else -> received += "iAP2 0x${frame.messageId.toString(16)}"
        }
    }

    private fun text(bytes: ByteArray) = bytes.toString(Charsets.UTF_8).trimEnd('\u0000')

    private fun requestVehicleData() {
        if (vehicleStatusIds.isNotEmpty()) {
            send(Iap2BodyBuilder.opaque(0xA100).apply { vehicleStatusIds.forEach { none(it) } }.build())
        }
        if (locationComponents.isNotEmpty()) {
            send(Iap2BodyBuilder.opaque(0xFFFA).apply { locationComponents.forEach { none(it) } }.build())
        }
    }

    private fun startAirPlay() = thread(name = "standin-airplay", isDaemon = true) {
        val socket = connectWithRetry(airPlayPort)
        val output = socket.getOutputStream()
        control = output
        val microphone = DatagramSocket()
        thread(isDaemon = true) {
            val buffer = ByteArray(2048)
            while (!microphone.isClosed) runCatching { microphone.receive(DatagramPacket(buffer, buffer.size)); microphonePackets.incrementAndGet() }
        }
        socket.getInputStream().bufferedReader().lineSequence().forEach { line ->
            val message = AirPlayReceiver.map(JSONObject(line))
            when (message["type"]) {
                "info" -> {
                    advertised = message
                    line(output, mapOf("type" to "deviceInfo", "info" to mapOf("name" to "Stand-in iPhone", "model" to "iPhone16,1", "osBuildVersion" to "22A3354")))
                    line(output, mapOf("type" to "setup", "streams" to setupStreams(message, microphone.localPort)))
                }
                "setupResponse" -> (message["streams"] as List<*>).forEach { answer ->
                    @Suppress("UNCHECKED_CAST")
                    answered(socket.inetAddress, answer as Map<String, Any?>)
                }
                "hidSendReport" -> contacts += touches(message["params"] as Map<*, *>)
                "forceKeyFrame" -> screens.values.toList().forEach { runCatching { sendFrame(it, 9) } }
            }
        }
    }

    private fun setupStreams(info: Map<String, Any?>, microphonePort: Int): List<Map<String, Any?>> {
        val display = info["display"] as Map<*, *>
        val streams = mutableListOf<Map<String, Any?>>(
            mapOf("type" to 110, "width" to stream.width, "height" to stream.height, "codec" to "h264", "uuid" to display["uuid"]),
        )
        if (clusterScreen) streams += mapOf("type" to 111, "width" to stream.width, "height" to stream.height, "codec" to "h264", "uuid" to "cluster")
        val main = (info["audioFormats"] as List<*>).map { it as Map<*, *> }
            .firstOrNull { it["type"] == 100 && it["audioType"] == "default" }
        val output = (main?.get("audioOutputFormats") as? Number)?.toLong() ?: 0L
        val bit = (0 until 64).firstOrNull { output and (1L shl it) != 0L && (it in LPCM_BITS || it in OPUS_BITS) }
        if (bit != null) {
            val input = (main?.get("audioInputFormats") as? Number)?.toLong() ?: 0L
            streams += buildMap {
                put("type", 100)
                put("audioType", "default")
                put("audioFormat", 1L shl bit)
                (0 until 64).firstOrNull { input and (1L shl it) != 0L }?.let {
                    put("audioInputFormat", 1L shl it)
                    put("dataPort", microphonePort)
                }
            }
        }
        if (wireless) streams += mapOf("type" to 130, "streamType" to "iap2")
        return streams
    }

    private fun answered(host: InetAddress, answer: Map<String, Any?>) {
        val port = (answer["dataPort"] as? Number)?.toInt() ?: return
        when (val type = (answer["type"] as Number).toInt()) {
            110, 111 -> thread(name = "standin-screen-$type", isDaemon = true) {
                val out = Socket(host, port).getOutputStream()
                synchronized(screens) { screens[type] = out }
                packet(out, 1, stream.avcC)
                // Sends only FRAMES (12) pictures, 100 ms apart, so about 1.2 seconds of video,
                // then stops. A real iPhone keeps the screen stream running for the whole session.
                // Each picture is also a flat-colour IDR from H264TestStream, not an encoding of
                // an actual screen.
                runCatching { repeat(FRAMES) { sendFrame(out, it); Thread.sleep(100) } }
            }
            130 -> thread(name = "standin-tunnel", isDaemon = true) {
                val socket = Socket(host, port)
                val out = socket.getOutputStream()
                link = { bytes -> synchronized(out) { out.write(bytes); out.flush() } }
                received += "iAP2 tunnel open"
                requestVehicleData()
                val buffer = ByteArray(4096)
                val input = socket.getInputStream()
                while (true) {
                    val count = runCatching { input.read(buffer) }.getOrDefault(-1)
                    if (count < 0) break
                    onBytes(buffer.copyOf(count))
                }
            }
            else -> thread(name = "standin-audio-$type", isDaemon = true) { sendAudio(host, port, type) }
        }
    }

    /** A 440 Hz tone: L16 for LPCM bits, Concentus-encoded packets for Opus bits. */
    private fun sendAudio(host: InetAddress, port: Int, type: Int) {
        val bit = (advertisedBit(type) ?: return)
        val rate = RATES[bit] ?: 48_000
        val socket = DatagramSocket()
        val frame = rate / 50
        val opus = if (bit in OPUS_BITS) OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_AUDIO) else null
        // Sends AUDIO_PACKETS (50) packets of 20 ms each, which is one second of a 440 Hz tone,
        // then closes the socket. A real iPhone streams whatever it is playing for as long as the
        // stream stays set up. At 48 kHz each packet carries 960 samples.
        repeat(AUDIO_PACKETS) { n ->
            val samples = ShortArray(frame) { (Math.sin(2 * Math.PI * 440 * (n * frame + it) / rate) * 8000).toInt().toShort() }
            val payload = if (opus != null) {
                val out = ByteArray(1275)
                out.copyOf(opus.encode(samples, 0, frame, out, 0, out.size))
            } else {
                ByteArray(frame * 2) { i -> (samples[i / 2].toInt() shr (if (i % 2 == 0) 8 else 0)).toByte() }
            }
            val rtp = byteArrayOf(0x80.toByte(), 96, (n shr 8).toByte(), n.toByte()) +
                int32(n * frame) + int32(0x51A7E) + payload
            socket.send(DatagramPacket(rtp, rtp.size, host, port))
            Thread.sleep(20)
        }
        socket.close()
    }

    private var setupBits = mutableMapOf<Int, Int>()

    private fun advertisedBit(type: Int): Int? = setupBits[type] ?: run {
        val main = (advertised["audioFormats"] as? List<*>)?.map { it as Map<*, *> }
            ?.firstOrNull { it["type"] == 100 && it["audioType"] == "default" } ?: return null
        val output = (main["audioOutputFormats"] as Number).toLong()
        (0 until 64).firstOrNull { output and (1L shl it) != 0L && (it in LPCM_BITS || it in OPUS_BITS) }?.also { setupBits[type] = it }
    }

    private fun sendFrame(out: OutputStream, index: Int) {
        val nal = stream.frame(index, 0x40 + (index * 16) % 0x80)
        packet(out, 0, int32(nal.size) + nal)
    }

    /** One screen-stream packet: 128-byte little-endian header, then the payload. */
    private fun packet(out: OutputStream, kind: Int, payload: ByteArray) = synchronized(out) {
        val header = ByteArray(128)
        for (i in 0..3) header[i] = (payload.size shr (8 * i)).toByte()
        header[4] = kind.toByte()
        // NTP time, little-endian: the fraction of a second in bytes 8..11, the seconds in 12..15.
        val now = System.currentTimeMillis()
        val fraction = now % 1000 * 4_294_967L
        val seconds = now / 1000 + 2_208_988_800L
        for (i in 0..3) {
            header[8 + i] = (fraction shr (8 * i)).toByte()
            header[12 + i] = (seconds shr (8 * i)).toByte()
        }
        out.write(header + payload)
        out.flush()
    }

    private fun touches(params: Map<*, *>): String {
        val report = (params["hidReport"] as String).chunked(2).map { it.toInt(16) }
        return report.chunked(6).joinToString(" ") { c ->
            val x = c[2] or (c[3] shl 8)
            val y = c[4] or (c[5] shl 8)
            "${c[1]}:${if (c[0] == 1) "down" else "up"}@%.2f,%.2f".format(x / 32767.0, y / 32767.0)
        }
    }

    private fun line(out: OutputStream, message: Map<String, Any?>) = synchronized(out) {
        out.write((AirPlayReceiver.json(message).toString() + "\n").toByteArray())
        out.flush()
    }

    private fun connectWithRetry(port: Int): Socket {
        repeat(50) {
            // Always dials the loopback address, retrying up to 50 times at 100 ms intervals. A
            // real iPhone reaches the head unit at the head unit's address on the link.
            runCatching { return Socket("127.0.0.1", port) }
            Thread.sleep(100)
        }
        return Socket("127.0.0.1", port)
    }

    private fun int32(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    private companion object {
        const val FRAMES = 12
        const val AUDIO_PACKETS = 50
        const val ARTWORK_ID = 0x80
        val LPCM_BITS = 2..15
        val OPUS_BITS = 28..30
        val RATES = mapOf(
            2 to 8_000, 3 to 8_000, 4 to 16_000, 5 to 16_000, 6 to 24_000, 7 to 24_000, 8 to 32_000, 9 to 32_000,
            10 to 44_100, 11 to 44_100, 14 to 48_000, 15 to 48_000, 28 to 16_000, 29 to 24_000, 30 to 48_000,
        )
    }
}
