/*
 * Checks two web display pieces without a server: the viewer that frames video for one transport,
 * and the touch gate that lets only one client press at a time. A recording transport notes the
 * first byte of each binary message, and can block forever in send to make the viewer fall behind.
 * The touch test replaces the contact sender and the sleep with lambdas that record their
 * arguments.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.VideoCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

class WebDisplayRulesTest {
    private class Recorder(private val stall: Boolean) : WebDisplayViewer.Transport {
        val kinds = CopyOnWriteArrayList<Int>()
        val closed = CountDownLatch(1)
        /**
         * When stalling, send never returns, so every later message queues behind the first.
         */
        override fun send(message: ByteArray) { if (stall) Thread.sleep(Long.MAX_VALUE); kinds += message[0].toInt() }
        override fun send(message: String) = Unit
        override fun close() = closed.countDown()
    }

    @Test
    fun viewerDropsDeltasUntilKeyFramesAndClosesWhenItFallsBehind() {
        val fast = Recorder(false)
        WebDisplayViewer(fast).apply {
            config(VideoCodec.H264, byteArrayOf(1))
            frame(VideoCodec.H264, false, 0, byteArrayOf(2))
            frame(VideoCodec.H264, true, 1, byteArrayOf(3))
            frame(VideoCodec.H264, false, 2, byteArrayOf(4))
            restartVideo()
            frame(VideoCodec.H264, false, 3, byteArrayOf(5))
            frame(VideoCodec.H264, true, 4, byteArrayOf(6))
        }
        val end = System.currentTimeMillis() + 5_000
        while (fast.kinds.size < 5 && System.currentTimeMillis() < end) Thread.sleep(10)
        // Config is 0; the first delta is dropped before any key frame, then come key 1 and delta
        // 2; after restartVideo the next delta is dropped again, and the key frame sends config 0
        // before its 1.
        assertEquals(listOf(0, 1, 2, 0, 1), fast.kinds)

        val stalled = Recorder(true)
        val viewer = WebDisplayViewer(stalled)
        // With send blocked, 100 key frames pile up until the viewer closes the transport.
        repeat(100) { viewer.frame(VideoCodec.H264, true, it.toLong(), ByteArray(8)) }
        assertTrue(stalled.closed.await(5, SECONDS))
    }

    @Test
    fun touchIsLeasedToOneClientAndPressesLastTheMinimum() {
        val sent = mutableListOf<String>()
        val slept = mutableListOf<Long>()
        // Each submission records both contacts, such as "0v, 1^" for contact 0 pressed and
        // contact 1 up.
        val touch = WebDisplayTouch({ contacts -> sent += contacts.joinToString { "${it.id}${if (it.pressed) "v" else "^"}" }; true }, { slept += it })
        assertTrue(touch.submit("a", "0,0.5,0.5", 100))
        // Client b is refused while a holds the touch.
        assertFalse(touch.submit("b", "1,0.2,0.2", 200))
        assertTrue(touch.submit("a", "", 110))
        // Released 10 ms after its press at 100, a's touch is held 20 ms longer, 30 ms in all.
        assertEquals(listOf(20L), slept)
        assertTrue(touch.submit("a", "0,0.5,0.5", 1_000))
        // By 2,500 the touch no longer belongs to a, so b's press is sent as "0^, 1v".
        assertTrue(touch.submit("b", "1,0.2,0.2", 2_500))
        assertEquals(listOf("0v, 1^", "0^, 1^", "0v, 1^", "0^, 1^", "0^, 1v"), sent)
    }
}
