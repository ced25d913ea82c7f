/*
 * Captures the microphone and streams it to the phone over UDP. `start` checks the permission,
 * creates the encoder and then the recorder, and only then launches the capture thread. The
 * capture thread reads whole packets, applies the gain, encodes, wraps each payload in RTP and
 * sends it. `close` clears the volatile `running` flag, stops the recorder and joins the thread.
 * The thread's `finally` releases the recorder and encoders, so whichever way capture ends,
 * cleanup happens on that thread.
 */
package com.evvelin.xcertplay.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer
import kotlin.random.Random
import android.media.AudioFormat as PcmFormat

/**
 * Sends the head unit's microphone to the phone: mono 16-bit PCM from AudioRecord, scaled by the gain,
 * encoded per the config's format (LPCM as big-endian L16, AAC-ELD, Opus) and sent as RTP packets to the
 * config's address and port.
 */
class MicrophoneUplink(
    private val context: Context,
    private val config: MicrophoneConfig,
    gainPercent: Int,
) {
    /**
     * A negative percent becomes 0; 150 gives 1.5.
     */
    private val gain = gainPercent.coerceAtLeast(0) / 100f
    private val format = config.format
    // Samples per packet: the ELD frame length, otherwise 20 ms.
    private val frames = when (format.codec) {
        // For Opus, the config's `framesPerPacket` is not consulted.
        AudioCodecKind.AAC_ELD -> format.framesPerPacket ?: AacEldFormat.DEFAULT_FRAMES_PER_PACKET
        // 20 ms to match the Opus backend's frame, e.g. 48000 Hz gives 960 samples.
        AudioCodecKind.OPUS -> format.sampleRate / 50
        else -> format.framesPerPacket ?: (format.sampleRate / 50)
    }
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var eld: AacEldEncoder? = null
    private var opus: OpusBackend? = null
    @Volatile private var running = false
    /**
     * Sequence and timestamp start at random values; the ssrc stays fixed for this instance.
     */
    private var sequence = Random.nextInt()
    private var timestamp = Random.nextInt()
    private val ssrc = Random.nextInt()

    /** False when RECORD_AUDIO is not granted or the recorder or encoder cannot start. */
    @Synchronized
    fun start(): Boolean {
        // A second start while running counts as success.
        if (running) return true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "microphone: RECORD_AUDIO not granted")
            return false
        }
        try {
            // The encoder is made before the recorder, so a failure here returns before any
            // recording begins.
            when (format.codec) {
                AudioCodecKind.AAC_ELD -> eld = AacEldEncoder.create(format.sampleRate, frames)
                AudioCodecKind.OPUS -> opus = ConcentusOpusBackend(format.sampleRate)
                // `error` throws, and the catch below turns that into a false return.
                AudioCodecKind.AAC_LC -> error("AAC-LC is not a microphone format")
                AudioCodecKind.LPCM -> Unit
            }
        } catch (e: Exception) {
            Log.w(TAG, "microphone: no ${format.codec} encoder", e)
            return false
        }
        // The buffer holds at least four packets, e.g. 960 samples × 2 bytes × 4 = 7680 bytes.
        val minBuffer = AudioRecord.getMinBufferSize(format.sampleRate, PcmFormat.CHANNEL_IN_MONO, PcmFormat.ENCODING_PCM_16BIT)
        // A constructor exception gives null and is handled like a recorder that did not start.
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                format.sampleRate,
                PcmFormat.CHANNEL_IN_MONO,
                PcmFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, frames * 2 * 4),
            )
        }.getOrNull()
        if (record != null && record.state == AudioRecord.STATE_INITIALIZED) record.startRecording()
        // Catches a null recorder, one that failed to initialize, and one whose `startRecording`
        // did not take effect.
        if (record?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            Log.w(TAG, "microphone: AudioRecord did not start")
            record?.release()
            closeEncoders()
            return false
        }
        this.record = record
        running = true
        // A daemon thread does not keep the process alive.
        thread = Thread({ capture(record) }, "microphone-uplink").apply {
            isDaemon = true
            start()
        }
        return true
    }

    @Synchronized
    fun close() {
        if (!running) return
        running = false
        // Stopping the recorder ends a blocked read.
        try { record?.stop() } catch (e: Exception) {}
        // Waits for capture's `finally`, so the recorder and encoders are released when `close`
        // returns.
        thread?.join()
    }

    private fun capture(record: AudioRecord) {
        val pcm = ByteArray(frames * 2)
        try {
            DatagramSocket().use { socket ->
                while (running) {
                    var read = 0
                    // `read` may return fewer bytes than asked for, so this loops until the packet
                    // is full.
                    while (read < pcm.size) {
                        val count = record.read(pcm, read, pcm.size - read)
                        // A negative count is an AudioRecord error, and returning still runs the
                        // `finally` below.
                        if (count < 0 || !running) return
                        read += count
                    }
                    applyGain(pcm)
                    // An encoder may buffer input and return no payload, or return several.
                    for (payload in encode(pcm)) {
                        val packet = rtp(payload)
                        socket.send(DatagramPacket(packet, packet.size, config.address, config.port))
                    }
                }
            }
        } catch (e: Exception) {
            // An exception raised after `close` cleared the flag is an expected stop and is not
            // logged.
            if (running) Log.w(TAG, "microphone uplink stopped", e)
        } finally {
            // Clearing the flag here lets a later `start` run again after capture ends on its own.
            running = false
            record.release()
            closeEncoders()
        }
    }

    /** One packet of little-endian PCM in, zero or more payloads of [frames] samples each out. */
    private fun encode(pcm: ByteArray): List<ByteArray> = when (format.codec) {
        AudioCodecKind.LPCM -> listOf(MediaCodecSupport.swap16(pcm))
        AudioCodecKind.AAC_ELD -> checkNotNull(eld).encode(pcm)
        AudioCodecKind.OPUS -> checkNotNull(opus).encode(pcm)
        AudioCodecKind.AAC_LC -> emptyList()
    }

    /** Scales each sample, clamped to the 16-bit range. */
    private fun applyGain(pcm: ByteArray) {
        if (gain == 1f) return
        for (i in 0 until pcm.size - 1 step 2) {
            // Little-endian, with the high byte sign-extended, so bytes 0x00, 0x80 read as -32768.
            val sample = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            // For example, 20000 × 2.0 = 40000, which clamps to 32767.
            val scaled = (sample * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            pcm[i] = scaled.toByte()
            pcm[i + 1] = (scaled shr 8).toByte()
        }
    }

    /** RFC 3550 header (version 2, no marker) before [payload]; the timestamp counts samples. */
    private fun rtp(payload: ByteArray): ByteArray =
        ByteBuffer.allocate(12 + payload.size)
            .put(0x80.toByte())
            .put((format.payloadType and 0x7F).toByte())
            .putShort(sequence++.toShort())
            .putInt(timestamp)
            .putInt(ssrc)
            .put(payload)
            .array()
            .also { timestamp += frames }

    /**
     * Nulling the fields makes a later `start` create fresh encoders; this runs on both the
     * failed-start path and capture's end.
     */
    private fun closeEncoders() {
        eld?.close()
        opus?.close()
        eld = null
        opus = null
    }

    private companion object {
        const val TAG = "xcertplay-usb"
    }
}
