/*
 * Serves a browser display over HTTPS and WebSockets. For a route whose channel is present, a GET
 * on the bare path returns the stored page. A WebSocket upgrade on the same path with a trailing
 * slash opens a DisplaySocket bound to that route's WebDisplayChannel. Each socket wraps itself as
 * a WebDisplayViewer transport, attached on open and detached on close. Main-screen sockets feed a
 * shared WebDisplayTouch, which a background task expires every 250 ms and which is released per
 * client on close and fully on stop.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.orchestration.CarPlayController
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext

/**
 * tls is volatile and read only inside the lambda given to TlsServerSocket, so a replaced context
 * is seen whenever that lambda next runs.
 */
class WebDisplayServer(
    private val page: ByteArray,
    private val channels: Map<Int, WebDisplayChannel>,
    sendTouch: (List<AirPlayContact>) -> Boolean,
    port: Int = 8080,
    @Volatile var tls: SSLContext
) : NanoWSD("0.0.0.0", port) {
    private val touch = WebDisplayTouch(sendTouch)
    /**
     * A daemon thread, so the expiry task does not keep the JVM alive.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { Thread(it, "carplay-web-touch").apply { isDaemon = true } }

    init {
        setServerSocketFactory {
            TlsServerSocket { tls.socketFactory }
        }
        watchdog.scheduleWithFixedDelay({ touch.expire(nowMs()) }, 250, 250, TimeUnit.MILLISECONDS)
    }

    override fun serve(session: IHTTPSession): Response {
        // "/main" splits to ["main"] and serves the page, while "/main/" splits to ["main", ""],
        // which marks the WebSocket endpoint.
        val parts = session.uri.trimStart('/').split('/')
        val kind = route(parts.first()) ?: return text(Response.Status.NOT_FOUND, "Display not found")
        if (channels[kind] == null) return text(Response.Status.NOT_FOUND, "Display is disabled")
        return when {
            parts.size == 1 && session.method == Method.GET -> bytes("text/html; charset=utf-8", page)
            parts.size == 2 && parts[1].isEmpty() -> if (isWebsocketRequested(session)) {
                // Only accept upgrades from an https origin that matches the Host header
                if (runCatching { URI(session.headers["origin"].orEmpty()).let { it.scheme == "https" && it.rawAuthority.equals(session.headers["host"], ignoreCase = true) } }.getOrDefault(false)) {
                    super.serve(session)
                } else {
                    // Also returned when parsing the origin throws, because runCatching maps that
                    // to false.
                    text(Response.Status.FORBIDDEN, "Origin rejected")
                }
            } else {
                text(Response.Status.BAD_REQUEST, "WebSocket required")
            }
            else -> text(Response.Status.NOT_FOUND, "Not found")
        }
    }

    override fun openWebSocket(handshake: IHTTPSession): NanoWSD.WebSocket {
        // serve upgrades only after route matched and the channel existed, so the check and
        // getValue hold here; "/main/" trims to "main".
        val kind = checkNotNull(route(handshake.uri.trim('/').substringBefore('/')))
        return DisplaySocket(handshake, kind, channels.getValue(kind))
    }

    fun releaseTouch() { touch.release() }

    /**
     * Stops the watchdog before releasing all touch state and closing the server.
     */
    override fun stop() {
        watchdog.shutdownNow()
        touch.release()
        super.stop()
    }

    private fun route(name: String): Int? = when (name) {
        "main" -> CarPlayController.MAIN_SCREEN
        "cluster" -> 111
        else -> null
    }

    private inner class DisplaySocket(handshake: IHTTPSession, private val type: Int, private val channel: WebDisplayChannel) : NanoWSD.WebSocket(handshake) {
        /**
         * A random per-socket id that keys this socket's touches, so onClose releases only its
         * own.
         */
        private val client = UUID.randomUUID().toString()
        @Volatile private var viewer: WebDisplayViewer? = null

        override fun onOpen() {
            val value = WebDisplayViewer(object : WebDisplayViewer.Transport {
                override fun send(message: ByteArray) = this@DisplaySocket.send(message)
                override fun send(message: String) = this@DisplaySocket.send(message)
                override fun close() = try {
                    // Ends the socket with GoingAway and ignores an IOException, for example on an
                    // already closed socket.
                    this@DisplaySocket.close(WebSocketFrame.CloseCode.GoingAway, "Too slow", false)
                } catch (e: IOException) {
                }
            })
            // Attach happens before viewer is set, so a message arriving in between finds viewer
            // null and the safe calls skip it.
            channel.attach(value)
            viewer = value
        }

        override fun onClose(code: WebSocketFrame.CloseCode, reason: String?, initiatedByRemote: Boolean) {
            // Detaches before closing so the channel stops sending to a closed viewer.
            viewer?.let { channel.detach(it); it.close() }
            viewer = null
            // Only main-screen sockets submit touches, so only they release them.
            if (type == CarPlayController.MAIN_SCREEN) touch.release(client)
        }

        override fun onMessage(message: WebSocketFrame) {
            val text = message.textPayload ?: return
            if (text == "") {
                viewer?.restartVideo()
                channel.requestKeyFrame(true)
            } else if (text == "") {
                channel.requestKeyFrame()
            } else if (text.startsWith("") && type == CarPlayController.MAIN_SCREEN && channel.active &&
                (try { touch.submit(client, text.substring(2), nowMs()) } catch (e: IllegalArgumentException) { false }).not()
            ) {
                // Sent when touch.submit returns false or rejects the payload with
                // IllegalArgumentException. The payload is the text minus its first two
                // characters.
                viewer?.state("""{"type":"busy"}""")
            }
        }

        override fun onPong(pong: WebSocketFrame) = Unit
        override fun onException(exception: IOException) = Unit
    }

    private fun text(status: Response.Status, value: String) = newFixedLengthResponse(status, MIME_PLAINTEXT, value).secure()

    private fun bytes(mime: String, value: ByteArray) = newFixedLengthResponse(Response.Status.OK, mime, value.inputStream(), value.size.toLong()).secure()

    private fun Response.secure(): Response = apply {
        addHeader("Cache-Control", "no-store"); addHeader("Referrer-Policy", "no-referrer"); addHeader("X-Content-Type-Options", "nosniff")
    }

    /**
     * Monotonic milliseconds, unaffected by wall-clock changes, used for both submit and expire so
     * their times compare.
     */
    private fun nowMs() = System.nanoTime() / 1_000_000
}
