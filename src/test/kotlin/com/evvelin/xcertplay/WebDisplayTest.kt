/*
 * Starts a real HTTPS and WebSocket server on a free local port and talks to it with the JDK HTTP
 * client. The first test runs a whole session with the web display enabled, then reads the main
 * page, watches the video socket and sends touches that must reach the phone. The second builds
 * only the web session, checks its routes and its origin check, and closes it in finally. A socket
 * is accepted only when its Origin header matches the https origin on the same port.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.standin.StandInRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.WebSocket
import java.net.http.WebSocketHandshakeException
import java.nio.ByteBuffer
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

@RunWith(RobolectricTestRunner::class)
class WebDisplayTest {
    /**
     * Binds port 0 to get a free port number, then releases it so the server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val origin = "https://localhost:$port"

    /** A browser that accepts the self-signed certificate. */
    private val http = HttpClient.newBuilder().sslContext(SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) = Unit
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }), null)
    }).build()

    private fun get(path: String) = http.send(HttpRequest.newBuilder(URI("$origin$path")).build(), BodyHandlers.ofString())

    /**
     * Opens the main display's socket with the given Origin header and waits up to 10 s for the
     * handshake.
     */
    private fun open(origin: String, listener: WebSocket.Listener = object : WebSocket.Listener {}) =
        http.newWebSocketBuilder().header("Origin", origin).buildAsync(URI("wss://localhost:$port/main/"), listener).get(10, SECONDS)

    @Test
    fun browserWatchesMainDisplayAndTouchesThePhone() {
        val run = StandInRun { it.copy(webDisplay = CarPlayWebDisplayConfig(enabled = true), webDisplayPort = port) }
        run.start()
        assertTrue(run.runUntil(20.0) { run.phone.advertised.isNotEmpty() })
        val display = run.phone.advertised["display"] as Map<*, *>
        // The advertised main display is 1280 × 720 with no view areas.
        assertEquals(listOf(1280, 720, emptyList<Any>()), listOf(display["widthPixels"], display["heightPixels"], display["viewAreas"]))
        assertTrue(get("/main").body().contains("<canvas id=\"screen\""))
        // Message kinds as WebDisplayViewer frames them: 0 config, 1 key frame, 2 delta frame.
        val kinds = CopyOnWriteArrayList<Int>()
        val socket = open(origin, object : WebSocket.Listener {
            // True while the next call starts a new message, so only the first byte of each whole
            // message is recorded as its kind.
            var first = true
            override fun onBinary(socket: WebSocket, data: ByteBuffer, last: Boolean): Nothing? {
                if (first) kinds += data.get(0).toInt()
                first = last
                // The JDK WebSocket delivers one more message per request, so each call asks for
                // the next one.
                socket.request(1)
                return null
            }
        })
        assertTrue(kinds.toString(), run.runUntil(20.0) { kinds.containsAll(listOf(0, 1)) })
        // Presses contact 0 at x 0.5, y 0.25; the empty list sent next releases it.
        socket.sendText("t:0,0.5,0.25", true).get()
        socket.sendText("t:", true).get()
        assertTrue(run.runUntil(10.0) { run.phone.contacts.size >= 2 })
        assertEquals(listOf("0:down@0.50,0.25 1:up@0.00,0.00", "0:up@0.50,0.25 1:up@0.00,0.00"), run.phone.contacts)
        run.controller.destroy()
    }

    @Test
    fun serverAnswersRoutesAndRejectsForeignOrigins() {
        val web = WebDisplaySession(RuntimeEnvironment.getApplication(), CarPlayWebDisplayConfig(enabled = true), port, { true }, {})
        try {
            assertTrue(get("/cluster").run { statusCode() == 200 && body().contains("<canvas") })
            assertEquals(listOf(404, "Display not found"), get("/dash").run { listOf(statusCode(), body()) })
            // The socket path answers 400 to a plain GET that carries no WebSocket handshake.
            assertEquals(400, get("/main/").statusCode())
            // Another host and plain http on the same port both count as foreign and get 403.
            for (foreign in listOf("https://example.com", "http://localhost:$port")) {
                // The handshake failure arrives as the cause of the future's exception.
                val refused = runCatching { open(foreign) }.exceptionOrNull()?.cause as? WebSocketHandshakeException
                assertEquals(foreign, 403, refused?.response?.statusCode())
            }
        } finally {
            web.close()
        }
    }
}
