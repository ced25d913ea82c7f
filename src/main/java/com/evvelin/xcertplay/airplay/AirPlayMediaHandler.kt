/*
 * Callbacks for an AirPlaySession's media streams, screen, audio and teardown. Each method has a
 * default that returns null or does nothing, so an implementation overrides only the streams it
 * handles.
 */
package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.IOException

interface AirPlayMediaHandler {
    @Throws(IOException::class)
    fun onDataStream(session: AirPlaySession, stream: Map<String, Any?>): Map<String, Any?>? = null

    @Throws(IOException::class)
    fun onScreen(session: AirPlaySession, streamConnectionId: Int, stream: Map<String, Any?>): Int? = null

    fun onFeedback(session: AirPlaySession): Map<String, Any?>? = null

    @Throws(IOException::class)
    fun onAudio(session: AirPlaySession, streamConnectionId: Int, stream: Map<String, Any?>): Map<String, Any?>? = null

    /**
     * Takes a function that reads and writes a BlockingDuplexByteStream and returns a Boolean, or
     * null; the default ignores it.
     */
    fun setIapTunnelHandler(handler: ((BlockingDuplexByteStream) -> Boolean)?) = Unit

    @Throws(IOException::class)
    fun onTeardown(session: AirPlaySession, streamConnectionId: Int) = Unit

    fun onSetupResponseSent(session: AirPlaySession) = Unit

    @Throws(IOException::class)
    fun onSessionClosed(session: AirPlaySession) = Unit
}
