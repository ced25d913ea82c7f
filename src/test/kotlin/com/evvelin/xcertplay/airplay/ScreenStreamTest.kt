/*
 * Feeds a real TCP screen stream into the media engine and records what reaches the media sink as
 * strings in a queue. The test reads that queue until the stream reports itself inactive, which
 * happens after the socket is closed, then compares the whole sequence. The sink calls any key
 * frame request as soon as it is handed one, so the command sent to the phone can be checked as
 * well.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ScreenStreamTest {
    private val events = LinkedBlockingQueue<String>()
    private val sink = object : MediaSink {
        override fun onVideoConfig(type: Int, codecData: ByteArray) = events.put("config ${codecData.toHexString()}")
        override fun onVideoFrame(type: Int, accessUnit: VideoAccessUnit) {
            // Only the first size bytes belong to the frame, and the unit is closed once they are
            // copied.
            events.put("frame ${accessUnit.bytes.copyOf(accessUnit.size).toHexString()}")
            accessUnit.close()
        }
        override fun onVideoRecoveryHandler(type: Int, requestKeyFrame: (() -> Boolean)?) {
            requestKeyFrame?.invoke()
        }
        override fun onScreenStreamActive(type: Int, active: Boolean) = events.put("active $active")
    }

    /**
     * A 128-byte header with the payload length in byte 0 and the packet type in byte 4, every
     * other byte zero, followed by the payload.
     */
    private fun packet(type: Int, vararg payload: Int) =
        ByteArray(128).also { h ->
            h[0] = payload.size.toByte()
            h[4] = type.toByte()
        } + ByteArray(payload.size) { payload[it].toByte() }

    @Test
    fun framesOfLengthPrefixedNalsBecomeAnnexBAndBadOnesAreDropped() {
        val commands = mutableListOf<Map<String, Any?>>()
        val engine = CarPlayMediaEngine(sink, false, {}, null, { type, w, h -> events.put("started $type ${w}x$h") }, {})
        val session = AirPlaySession(InetAddress.getLoopbackAddress(), { commands += it; true })
        // Returns the port to connect to for this type 110 screen stream.
        val port = engine.onScreen(session, 1, mapOf("type" to 110, "width" to 320, "height" to 180))
        Socket(InetAddress.getLoopbackAddress(), port).use {
            it.getOutputStream().write(
                packet(1, 1, 0x42, 0xC0) + // codec config, passed on as it is
                    packet(2, 0, 0, 0) + // heartbeat
                    packet(0, 0, 0, 0, 2, 0x65, 1, 0, 0, 0, 3, 0x41, 2, 3) + // two NAL units
                    packet(0, 0, 0, 0, 5, 0x41, 1) + // a length past the frame's end
                    packet(0, 0, 0, 0, 1, 0x41),
            )
        }
        // Waits up to 5 s for each event and stops at "active false"; a timeout gives null, which
        // also ends the sequence.
        val seen = generateSequence { events.poll(5, TimeUnit.SECONDS) }.takeWhile { it != "active false" }.toList()
        // Each 4-byte length becomes the start code 00000001: lengths 2 and 3 give 00000001 6501
        // and 00000001 410203, the frame whose length 5 runs past its end gives nothing, and
        // length 1 gives 0000000141.
        assertEquals(
            listOf("active true", "started 110 320x180", "config 0142c0", "frame 00000001650100000001410203", "frame 0000000141"),
            seen,
        )
        // The main screen's recovery asks the phone for a key frame.
        assertEquals(listOf(mainScreenKeyFrameCommand()), commands)
    }
}
