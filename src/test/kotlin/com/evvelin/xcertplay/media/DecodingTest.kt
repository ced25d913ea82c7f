/*
 * Robolectric tests of the audio and video decode paths. The shadow AudioTrack records each write
 * as its sample rate plus hex data. Each shadow MediaCodec decoder records its input as hex and
 * always puts out the bytes 01 02. Together these show what AudioRenderer passes to a codec or
 * track for each audio kind, and which video units VideoDecoder lets through.
 */
package com.evvelin.xcertplay.media

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.VideoAccessUnit
import com.evvelin.xcertplay.airplay.VideoBufferPool
import com.evvelin.xcertplay.airplay.VideoCodec
import com.evvelin.xcertplay.standin.StandInPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DecodingTest {
    /**
     * Filled from audio and codec callbacks while the test thread reads it, hence a copy-on-write
     * list.
     */
    private val played = CopyOnWriteArrayList<String>()
    private val decoded = CopyOnWriteArrayList<String>()

    init {
        // Registered once per test instance. Every track write then adds an entry of the form
        // "48000 3412…".
        ShadowAudioTrack.addAudioDataListener { _, data, format -> played += "${format.sampleRate} ${data.toHexString()}" }
    }

    /** A decoder for [name] that records each input and puts out two bytes. */
    private fun decoder(name: String) = ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1 shl 16, 16) { input, output ->
        decoded += ByteArray(input.remaining()).also(input::get).toHexString()
        // Fixed two-byte output, so every decoded stream plays as "0102".
        output.put(byteArrayOf(1, 2))
    })

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * Builds a 12-byte RTP header (first byte as given, payload type 96, sequence 1, timestamp 0,
     * SSRC 7) followed by the payload bytes.
     */
    private fun rtp(first: Int, vararg rest: Int) = bytes(first, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, *rest)

    /**
     * Submits a single packet at time 0 and closes, which flushes it to the track.
     */
    private fun render(format: AudioFormat, packet: ByteArray) =
        AudioRenderer(100, format, false, 100, null, null).apply { submit(packet, 0); close() }

    @Test
    fun lpcmIsUnwrappedFromRtpAndSwappedToLittleEndian() {
        // One CSRC, a one-word header extension and two bytes of padding around the samples.
        val packet = rtp(0xB1, 0, 0, 0, 9, 0xBE, 0xDE, 0, 1, 5, 5, 5, 5, 0x12, 0x34, 0x56, 0x78, 0, 2)
        render(AudioFormat(AudioCodecKind.LPCM, 48_000, 2, 96), packet)
        // The 16-bit samples 0x1234 and 0x5678 arrive big-endian and are played byte-swapped as 34
        // 12 78 56. CSRC, extension and padding are all stripped.
        assertEquals(listOf("48000 34127856"), played)
    }

    @Test
    fun aacLcGetsAnAdtsHeaderAndOpusPlaysAt48kHz() {
        StandInPlatform.prepare(RuntimeEnvironment.getApplication())
        decoder("c2.android.aac.decoder")
        decoder("c2.android.opus.decoder")
        render(AudioFormat(AudioCodecKind.AAC_LC, 44_100, 2, 96), rtp(0x80, 1, 2, 3))
        render(AudioFormat(AudioCodecKind.OPUS, 16_000, 1, 96), rtp(0x80, 4, 5))
        // AAC-LC gets a 7-byte ADTS header in front of its 3 payload bytes, and the header's
        // frame-length field counts all 10 bytes. The Opus payload reaches its codec unchanged.
        assertEquals(listOf("fff15080015ffc010203", "0405"), decoded)
        // Opus is played at 48,000 Hz although the stream format says 16,000.
        assertEquals(listOf("44100 0102", "48000 0102"), played)
    }

    @Test
    fun videoDecoderDropsFramesUntilAKeyFrameAndAsksForOne() {
        decoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        var requests = 0
        // The last lambda counts keyframe requests and reports one as taken only on its second
        // call.
        val decoder = VideoDecoder(Surface(SurfaceTexture(0)), 320, 180, false, null, { ++requests >= 2 }, false)
        // An avcC record holding one SPS (0x67…) and one PPS (0x68…).
        decoder.configure(VideoCodec.H264, bytes(1, 66, 0xC0, 30, 0xFF, 0xE1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, 0xCE))
        val pool = VideoBufferPool()
        // Three non-IDR slices, then an IDR (0x65), then one more non-IDR slice.
        for (nal in listOf(0x41, 0x41, 0x41, 0x65, 0x41)) {
            val lease = pool.acquire(6)
            // The lease may be larger than asked, so the unit is given its real length of 6.
            bytes(0, 0, 0, 1, nal, 0x80).copyInto(lease.bytes)
            decoder.submit(VideoAccessUnit(lease, 6), 0)
        }
        val end = System.currentTimeMillis() + 5_000
        // Decoding happens off the test thread, so the test polls for up to 5 s until both
        // expected inputs arrive.
        while (decoded.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        decoder.close()
        // Asked again while the request is not taken, then no more; the IDR and what follows reach the codec.
        assertEquals(2, requests)
        // Only the IDR and the slice after it reach the codec; the three earlier slices are
        // dropped.
        assertEquals(listOf("000000016580", "000000014180"), decoded)
    }
}
