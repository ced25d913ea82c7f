/*
 * STAND-IN for the AirPlay receiver's control protocol (RTSP, pairing, FairPlay), which is not
 * rebuilt here. It accepts the phone on a TCP port and speaks plain JSON, one object per line, so
 * that everything behind AirPlaySessionListener and AirPlayMediaHandler runs for real:
 *   receiver -> phone  {"type":"info", ...}                     what the head unit offers (displays, audio formats)
 *   phone -> receiver  {"type":"deviceInfo","info":{...}}       -> onDeviceInfo
 *   phone -> receiver  {"type":"setup","streams":[{...}]}       -> onScreen / onAudio / onDataStream per stream
 *   receiver -> phone  {"type":"setupResponse","streams":[...]} each answer plus its "streamConnectionID"
 *   phone -> receiver  {"type":"teardown","streamConnectionID":n}, {"type":"feedback"}, {"type":"command",...}
 *   receiver -> phone  whatever AirPlaySession.sendCommand sends (key frame requests, HID reports)
 */
package com.evvelin.xcertplay.airplay

import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class AirPlayReceiver(
    port: Int,
    private val info: Map<String, Any?>,
    private val listener: AirPlaySessionListener,
    private val handler: AirPlayMediaHandler,
) : Closeable {
    private val server = ServerSocket(port)
    private val sessions = ConcurrentHashMap.newKeySet<Socket>()

    fun start() {
        thread(name = "carplay-airplay-accept", isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(name = "carplay-airplay-session", isDaemon = true) { serve(socket) }
            }
        }
    }

    override fun close() {
        server.close()
        sessions.forEach { runCatching { it.close() } }
    }

    private fun serve(socket: Socket) {
        sessions += socket
        val output = socket.getOutputStream().bufferedWriter()
        val send = { message: Map<String, Any?> ->
            synchronized(output) {
                output.write(json(message).toString())
                output.write("\n")
                output.flush()
            }
            true
        }
        val session = AirPlaySession(socket.inetAddress, send)
        var nextStream = 1
        var active = false
        try {
            send(mapOf("type" to "info") + info)
            socket.getInputStream().bufferedReader().lineSequence().forEach { line ->
                val message = map(JSONObject(line))
                listener.onDebugLog("airplay rx ${message["type"]}")
                when (message["type"]) {
                    "deviceInfo" -> listener.onDeviceInfo(session, AirPlaySession.deviceInfo(message["info"]))
                    "setup" -> {
                        val answers = (message["streams"] as List<*>).map { item ->
                            @Suppress("UNCHECKED_CAST")
                            val stream = item as Map<String, Any?>
                            val id = nextStream++
                            val answer: Map<String, Any?>? = when ((stream["type"] as Number).toInt()) {
                                110, 111 -> handler.onScreen(session, id, stream)?.let { mapOf("dataPort" to it) }
                                130 -> handler.onDataStream(session, stream)
                                else -> handler.onAudio(session, id, stream)
                            }
                            mapOf("type" to stream["type"], "streamConnectionID" to id) + answer.orEmpty()
                        }
                        // Active before the answer goes out, so the phone's streams never arrive first.
                        if (!active) {
                            active = true
                            listener.onSessionActive(session)
                        }
                        send(mapOf("type" to "setupResponse", "streams" to answers))
                        handler.onSetupResponseSent(session)
                    }
                    "teardown" -> handler.onTeardown(session, (message["streamConnectionID"] as Number).toInt())
                    "feedback" -> send(mapOf("type" to "feedbackResponse") + handler.onFeedback(session).orEmpty())
                    "command" -> {
                        val command = message["command"] as String
                        if (command == "requestUI") listener.onHostUiRequested(session)
                        @Suppress("UNCHECKED_CAST")
                        listener.onCommand(session, command, message["params"] as? Map<String, Any?> ?: emptyMap())
                    }
                }
            }
        } catch (error: Exception) {
            if (!server.isClosed) listener.onTransportError("AirPlay connection failed: ${error.message}")
        } finally {
            runCatching { handler.onSessionClosed(session) }
            listener.onSessionEnded(session)
            runCatching { socket.close() }
            sessions -= socket
        }
    }

    companion object {
        /** Maps, lists, numbers, strings and booleans to JSON. */
        fun json(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), json(v)) } }
            is Iterable<*> -> JSONArray().apply { value.forEach { put(json(it)) } }
            else -> value
        }

        /** JSON back to maps and lists. */
        fun map(value: JSONObject): Map<String, Any?> = value.keys().asSequence().associateWith { plain(value.get(it)) }

        private fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> map(value)
            is JSONArray -> List(value.length()) { plain(value.get(it)) }
            else -> value
        }
    }
}
