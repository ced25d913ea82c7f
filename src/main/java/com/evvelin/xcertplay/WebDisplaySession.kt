/*
 * Builds the web display for one session: a channel for each of stream types 110 and 111, a
 * MediaTap through which the sink pushes each stream's config, frames and running state into the
 * matching channel, and a WebDisplayServer that starts serving the display.html asset over TLS as
 * soon as the object is built. The TLS context comes from a PKCS12 keystore in the app's files
 * directory, made with a self-signed EC certificate on the first run and loaded on every later
 * one. Call attach once the sink exists; until then the channels hold no sink, so their key-frame
 * requests are never marked pending. close stops the server.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.airplay.VideoCodec
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.MediaTap
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.Closeable
import java.io.File
import java.math.BigInteger
import java.net.NetworkInterface
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The web display of one session: a [WebDisplayChannel] per screen, the [tap] that feeds them from
 * the sink, and the https server for the page at /main and /cluster.
 */
class WebDisplaySession(
    context: Context,
    private val config: CarPlayWebDisplayConfig,
    port: Int,
    sendTouch: (List<AirPlayContact>) -> Boolean,
    log: (String) -> Unit,
) : Closeable {
    /**
     * The map is keyed by stream type, so tap calls for any other type find no channel and do
     * nothing.
     */
    private val channels = listOf(MAIN, CLUSTER).associateWith { WebDisplayChannel(it) }

    val tap: MediaTap = object : MediaTap {
        override fun forwardsVideo(type: Int) = config.enabled && type in channels
        // True only while the channel has at least one viewer attached.
        override fun wantsVideoFrames(type: Int) = channels[type]?.watched == true
        override fun onVideoConfig(type: Int, codec: VideoCodec, codecData: ByteArray) { channels[type]?.onConfig(codec, codecData) }
        override fun onVideoFrame(type: Int, payload: ByteArray, queuedTimestampUs: Long) { channels[type]?.onFrame(payload, queuedTimestampUs) }
        override fun onVideoActive(type: Int, active: Boolean) { channels[type]?.onActive(active) }
        override fun onAudioStopped(type: Int) = Unit
    }

    /**
     * The page bytes are read once here, and the asset stream is closed by use.
     */
    private val server = WebDisplayServer(
        context.assets.open("web/display.html").use { it.readBytes() }, channels, sendTouch, port, tls(context.filesDir),
    ).apply {
        // No read timeout: a WebSocket stays open while the page has nothing to send.
        start(0)
    }

    init {
        log("Web display on https port $port: /main, /cluster")
    }

    /** Lets the channels ask [sink] for key frames. */
    fun attach(sink: AndroidMediaSink) {
        // Both channels share the same sink.
        channels.values.forEach { it.sink = sink }
    }

    override fun close() = server.stop()

    private companion object {
        const val MAIN = 110
        const val CLUSTER = 111
        const val KEYSTORE = "web-display.p12"
        const val ALIAS = "web-display"
        val PASSWORD = "xcertplay".toCharArray()
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        const val DAY_MS = 24 * 60 * 60 * 1000L

        /** TLS from a self-signed certificate made on first use and kept in [dir]. */
        fun tls(dir: File): SSLContext {
            // An existing keystore is loaded as it is and never regenerated, so the certificate's
            // addresses stay those found when the file was first written.
            val file = File(dir, KEYSTORE)
            val store = KeyStore.getInstance("PKCS12")
            if (file.exists()) {
                file.inputStream().use { store.load(it, PASSWORD) }
            } else {
                store.load(null, null)
                // A 256-bit EC key is stored under ALIAS with a chain of just its own certificate,
                // then written to the file so that later calls take the load branch.
                val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
                store.setKeyEntry(ALIAS, keys.private, PASSWORD, arrayOf(certificate(keys)))
                file.outputStream().use { store.store(it, PASSWORD) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, PASSWORD) }.keyManagers
            // The trust managers and random source are null, so the JSSE defaults are used; only
            // the server key matters here.
            return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }

        /** CN and SAN localhost plus the head unit's current addresses. */
        fun certificate(keys: KeyPair): X509Certificate {
            val name = X500Name("CN=localhost")
            val now = System.currentTimeMillis()
            // Every interface address except link-local ones is kept, loopback included, and each
            // becomes an iPAddress SAN from its raw bytes (4 for IPv4, 16 for IPv6).
            val addresses = NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .filterNot { it.isLinkLocalAddress }
            val names = listOf(GeneralName(GeneralName.dNSName, "localhost")) +
                addresses.map { GeneralName(GeneralName.iPAddress, DEROctetString(it.address)) }
            // The serial is the creation time in ms, the subject is also the issuer, and validity
            // runs from one day before now to 3650 days after, so a client whose clock is up to a
            // day behind still sees it as valid.
            val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - DAY_MS), Date(now + 3650 * DAY_MS), name, keys.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(names.toTypedArray()))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
            return JcaX509CertificateConverter().getCertificate(holder)
        }
    }
}
