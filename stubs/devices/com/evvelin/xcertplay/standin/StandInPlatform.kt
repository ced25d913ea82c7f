/*
 * STAND-IN for the head unit's hardware under Robolectric: the media codecs a real head unit
 * ships (registered as Robolectric codecs that pass the right buffer sizes through), a microphone
 * that delivers silence at its real pace, the permissions a user grants, and for wireless runs
 * the Wi-Fi Direct group forming, the local-only hotspot starting and the bonded iPhone's RFCOMM
 * socket.
 */
package com.evvelin.xcertplay.standin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowWifiP2pManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

object StandInPlatform {
    const val IPHONE_ADDRESS = "F0:99:B6:12:34:56"
    private val IAP2_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff")

    fun prepare(app: Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        // Video decoders render to the surface; audio decoders give 20 ms of 48 kHz stereo PCM.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1) { _, out -> out.put(0) })
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1) { _, out -> out.put(0) })
        audioDecoder("c2.android.opus.decoder", MediaFormat.MIMETYPE_AUDIO_OPUS)
        audioDecoder("c2.android.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Returns the requested size without writing to audioData. It also ignores isBlocking
            // and always sleeps 20 ms. A real AudioRecord fills the buffer with captured samples,
            // and its non-blocking read returns only what is available.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) = paced(sizeInShorts)
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = paced(sizeInBytes)
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean) = paced(sizeInBytes)
        })
    }

    private fun paced(size: Int): Int {
        Thread.sleep(20)
        return size
    }

    private fun audioDecoder(name: String, mime: String) {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(mime, 48_000, 2))
                    .setProfileLevels(arrayOf(
                        MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC },
                        MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectELD },
                    ))
                    .build(),
            ).build(),
        )
        // Every input gives up to 3840 zeros, that is 20 ms of 48 kHz 16-bit stereo (960 × 2 × 2),
        // whatever the packet holds. A real decoder's output depends on the stream.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(8192, 3840) { _, out -> out.put(ByteArray(minOf(3840, out.remaining()))) })
    }

    /** Bonds the stand-in iPhone and wires its RFCOMM socket to [phone]. */
    fun pairOverBluetooth(app: Application, phone: StandInIphone) {
        ShadowBluetoothDevice.reset()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice(IPHONE_ADDRESS)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(IAP2_UUID))
        val outgoing = LinkedBlockingQueue<ByteArray>()
        thread(name = "standin-rfcomm-out", isDaemon = true) {
            val feeder = socket.inputStreamFeeder
            while (true) {
                feeder.write(outgoing.take())
                feeder.flush()
            }
        }
        thread(name = "standin-rfcomm-in", isDaemon = true) {
            val sink = socket.outputStreamSink
            val buffer = ByteArray(4096)
            while (true) {
                val count = runCatching { sink.read(buffer) }.getOrDefault(-1)
                if (count < 0) break
                phone.onBytes(buffer.copyOf(count))
            }
        }
        phone.connect({ outgoing.put(it) }, overWireless = true)
        answerLocalOnlyHotspot(app)
    }

    /** Android's hotspot service: a local-only hotspot request starts one on channel 6. */
    private fun answerLocalOnlyHotspot(app: Application) = thread(name = "standin-hotspot", isDaemon = true) {
        val wifi = app.getSystemService(WifiManager::class.java)
        while (true) {
            val proxy = ReflectionHelpers.getField<Any?>(wifi, "mLOHSCallbackProxy")
            if (proxy != null) {
                // The SSID and passphrase are fixed here, whereas real Android generates new
                // random ones for each local-only hotspot.
                val config = SoftApConfiguration.Builder().setSsid("AndroidShare_4821")
                    .setPassphrase("stand-in-5731", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                    .setChannel(6, SoftApConfiguration.BAND_2GHZ).build()
                ReflectionHelpers.callInstanceMethod<Any>(proxy, "onHotspotStarted", ClassParameter.from(SoftApConfiguration::class.java, config))
                return@thread
            }
            Thread.sleep(50)
        }
    }

    /** Wi-Fi Direct as a real device reports it: the group forms on channel 36 once created. */
    @Implements(WifiP2pManager::class)
    class GroupFormingWifiP2pManager : ShadowWifiP2pManager() {
        @Implementation
        override fun createGroup(channel: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
            setGroupInfo(channel, WifiP2pGroup().apply {
                networkName = config.networkName
                passphrase = config.passphrase
                // The frequency is fixed at 5180 MHz (channel 36), whereas on a real device the
                // framework picks it.
                setFrequency(5180)
                setIsGroupOwner(true)
            })
            super.createGroup(channel, config, listener)
        }
    }
}
