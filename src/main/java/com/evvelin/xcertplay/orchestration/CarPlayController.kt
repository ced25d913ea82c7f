/*
 * Drives one phone session on a worker thread. run prepares vehicle data, brings up either the
 * wired USB link or the wireless hotspot and Bluetooth link, and installs it as iap2. loop then
 * reads frames and passes each to the link's handler, sending due vehicle and location updates in
 * between. onIap2Incoming steps through identification and MFi authentication to startAirPlay,
 * which builds the display description, media sink, engine and receiver. AirPlay callbacks,
 * screenStarted and startWirelessTunnelControl close the remaining timeline phases. stop and
 * release may run on other threads, so the state they share is volatile or locked.
 */
package com.evvelin.xcertplay.orchestration

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.view.Surface
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.CarPlaySettings
import com.evvelin.xcertplay.CarPlayViewAreas
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.HandshakeTimeline.Direction
import com.evvelin.xcertplay.HandshakeTimeline.LinkKind
import com.evvelin.xcertplay.HandshakeTimeline.LinkState
import com.evvelin.xcertplay.HandshakeTimeline.PhaseKind
import com.evvelin.xcertplay.InstalledVehicleDataEntries
import com.evvelin.xcertplay.SessionLog
import com.evvelin.xcertplay.VehicleProfileRepository
import com.evvelin.xcertplay.WebDisplaySession
import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.airplay.AirPlayDeviceInfo
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlayInsets
import com.evvelin.xcertplay.airplay.AirPlayReceiver
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.CarPlayAudioFormats
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.MediaSink
import com.evvelin.xcertplay.airplay.SafeAreaRect
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.message.Iap2HidMessages
import com.evvelin.xcertplay.iap2.message.Iap2MediaRemoteCommand
import com.evvelin.xcertplay.iap2.message.Iap2Messages
import com.evvelin.xcertplay.iap2.wire.Iap2FileTransfer
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.AudioQualityCapabilities
import com.evvelin.xcertplay.media.CarPlayArtwork
import com.evvelin.xcertplay.media.CarPlayMediaSessionBridge
import com.evvelin.xcertplay.media.MediaMetricsMonitor
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import com.evvelin.xcertplay.network.WirelessHotspotManager
import com.evvelin.xcertplay.network.WirelessPerformanceLock
import com.evvelin.xcertplay.network.wifiBandLabel
import com.evvelin.xcertplay.network.wirelessHotspotManager
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import com.evvelin.xcertplay.transport.Iap2IdentificationException
import com.evvelin.xcertplay.transport.Iap2LocationSubscription
import com.evvelin.xcertplay.transport.Iap2UsbSession
import com.evvelin.xcertplay.transport.Iap2VehicleStatus
import com.evvelin.xcertplay.transport.Iap2VehicleStatusReporter
import com.evvelin.xcertplay.transport.IphoneUsbException
import com.evvelin.xcertplay.transport.NmeaLocationEncoder
import com.evvelin.xcertplay.vehicle.AndroidLocationSource
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import com.evvelin.xcertplay.vehicle.VehicleLocationProvider
import com.evvelin.xcertplay.vehicle.profile.VehicleProfileParser
import com.evvelin.xcertplay.vehicle.source.VehicleDataEntries
import com.evvelin.xcertplay.vehicle.source.VehicleDataSource
import com.evvelin.xcertplay.vehicle.source.VehicleDataSourceRequest
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Runs one CarPlay session at a time on its own thread: the wired (USB) or wireless (hotspot +
 * Bluetooth) iAP2 link, identification and MFi authentication, then the AirPlay session whose
 * media goes to an [AndroidMediaSink]. Every exchange is recorded in [timeline].
 */
class CarPlayController(
    private val context: Context,
    private val settings: CarPlaySettings,
    private val log: SessionLog,
    val timeline: HandshakeTimeline,
    /** The activity's current size in pixels, and its safe area for a given size. */
    private val displaySize: () -> Pair<Int, Int>,
    private val safeArea: (Int, Int) -> SafeAreaRect,
    private val onStatus: (String) -> Unit,
    private val onScreenStreamActive: (Int, Boolean) -> Unit = { _, _ -> },
) {
    // One iAP2 transport together with the handler its frames go to; replacing iap2 with a new
    // link switches both at once.
    private inner class Iap2Link(
        val stream: BlockingDuplexByteStream,
        val handler: (Iap2Frame) -> Unit,
    ) {
        /**
         * File-transfer datagrams go to files, and when receive gives null nothing more happens.
         * Its replies are written under this link's lock, the same lock send takes, so frames
         * never interleave on the stream.
         */
        val reader = Iap2Frame.Reader(stream) { datagram ->
            val (id, data) = files.receive(datagram) { reply ->
                synchronized(this) { stream.write(Iap2Frame.datagram(reply), WRITE_TIMEOUT_MILLIS) }
            } ?: return@Reader
            // Only the transfer named by the latest now-playing artwork id is published; other
            // completed transfers are dropped.
            if (id == artworkTransferId) {
                CarPlayMediaSessionBridge.publish(CarPlayMediaSessionBridge.state.copy(artwork = CarPlayArtwork(id, data)))
            }
        }
    }

    // Set by start and stop, and read by the worker and by callbacks on other threads.
    @Volatile private var running = false
    // Set by start; stop interrupts it.
    private var worker: Thread? = null
    @Volatile private var iap2: Iap2Link? = null
    // Turns true on IdentificationAccepted. Before that, media commands are refused, and unknown
    // messages outside the authentication range end the session.
    private var identified = false
    // Maps a sent message id to its timeline row, so the phone's answer can be drawn against that
    // row; a later send of the same id replaces the entry.
    private val pendingRows = mutableMapOf<Int, Int>()
    // Created once per controller and used by the reader of every Iap2Link.
    private val files = Iap2FileTransfer(FileTransferDebugLog(this))
    private var artworkTransferId: Int? = null
    // Kept from the certificate request, so the challenge is signed by the same opened chip.
    private var mfi: MfiCoprocessor? = null
    private var hotspotManager: WirelessHotspotManager? = null
    // Set once the hotspot starts; its SSID, passphrase and channel answer the phone's Wi-Fi
    // request.
    private var hotspot: WirelessHotspotInfo? = null
    private var performanceLock: WirelessPerformanceLock? = null
    private var vehicleSource: VehicleDataSource? = null
    private var vehicleReporter: Iap2VehicleStatusReporter? = null
    private val location = Iap2LocationSubscription()
    private var locationProvider: VehicleLocationProvider? = null
    // Volatile because the setters below run on the caller's thread while the session thread reads
    // these.
    @Volatile private var locationReporting = settings.locationReporting
    @Volatile var audioPacketCapture = settings.audioPacketCapture
    @Volatile private var mediaMetrics = settings.mediaMetrics
    private var receiver: AirPlayReceiver? = null
    private var engine: CarPlayMediaEngine? = null
    private var web: WebDisplaySession? = null
    // Volatile because surface, metrics and stop calls read it from other threads.
    @Volatile private var sink: AndroidMediaSink? = null
    @Volatile private var airPlay: AirPlaySession? = null
    // Screen types with a running stream, guarded by locking the set itself.
    private val activeScreens = mutableSetOf<Int>()
    private var viewAreas: CarPlayViewAreas? = null
    // Open audio capture files by stream type, guarded by locking the map; release closes and
    // clears them.
    private val captures = mutableMapOf<Int, DataOutputStream>()
    // A single daemon thread, so a press and its release are written in order and the main thread
    // never blocks on the link.
    private val keys = Executors.newSingleThreadExecutor { Thread(it, "carplay-media-keys").apply { isDaemon = true } }

    fun start() {
        // Set before the thread starts, so the first loop test sees it.
        running = true
        worker = thread(name = "carplay-session") { run() }
    }

    fun stop() {
        // Cleared first, so the errors caused by the closes below are not reported as failures in
        // run.
        running = false
        CarPlayMediaSessionBridge.setCommandHandler(null)
        CarPlayMediaSessionBridge.publish(CarPlayMediaSessionBridge.State())
        // Closing the streams unblocks the session thread's reads, and the interrupt then wakes it
        // from a sleep in waitFor.
        release()
        worker?.interrupt()
    }

    /** Closes what the session holds; the session thread calls it again as it ends, for what it made after stop. */
    @Synchronized
    private fun release() {
        // Closing the stream makes a blocked read on the session thread fail.
        runCatching { iap2?.stream?.close() }
        iap2 = null
        // Each close is wrapped, so one that throws does not leave the rest open.
        listOfNotNull<AutoCloseable>(receiver, web, vehicleSource, locationProvider, hotspotManager, performanceLock)
            .forEach { runCatching { it.close() } }
        engine?.close()
        sink?.close()
        synchronized(captures) { captures.values.forEach { runCatching { it.close() } }; captures.clear() }
        CarPlayBackgroundSession.clear(this)
    }

    fun debugLog(message: String) = log.debug(message)

    // False while no AirPlay session is active.
    fun sendTouch(contacts: List<AirPlayContact>): Boolean = airPlay?.sendTouch(contacts) ?: false

    /** Presses and releases [command]'s button; the link is written off the caller's (main) thread. */
    fun sendMediaRemoteCommand(command: Iap2MediaRemoteCommand): Boolean {
        // Refused before identification, because the media remote is only registered once
        // IdentificationAccepted arrives.
        if (iap2 == null || !identified) return false
        keys.execute {
            runCatching {
                send(Iap2HidMessages.mediaReport(command), "AccessoryHIDReport", command.name)
                send(Iap2HidMessages.releaseMediaButtons(), "AccessoryHIDReport", "Release")
            }
        }
        // True means the button was queued; a write that fails later is swallowed by runCatching.
        return true
    }

    /** Hands the local preview surface to the sink, unless the web display runs without preview. */
    fun setSurface(type: Int, surface: Surface) {
        // With the web display on and preview off, the local surface is left unused.
        if (!settings.webDisplay.enabled || settings.webDisplay.preview) sink?.setSurface(type, surface)
    }

    fun clearSurface(type: Int, surface: Surface) {
        sink?.clearSurface(type, surface)
    }

    fun setMediaMetrics(enabled: Boolean) {
        mediaMetrics = enabled
        // Takes effect on the running sink at once; a sink made later reads mediaMetrics instead.
        sink?.setMediaMetricsMonitor(if (enabled) MediaMetricsMonitor(log::info) else null)
    }

    /** The session thread stops a running subscription when reporting goes off. */
    fun setLocationReporting(enabled: Boolean) {
        locationReporting = enabled
    }

    /** Moves iAP2 from the Bluetooth link into the AirPlay tunnel; locked with [screenStarted], which also opens HANDOFF. */
    @Synchronized
    fun startWirelessTunnelControl(stream: BlockingDuplexByteStream): Boolean {
        // False once stopped, so a tunnel offered after stop is not installed.
        if (!running) return false
        // Begun here only when screenStarted has not already opened it, so the tunnel can arrive
        // before or after the main screen stream.
        if (state(PhaseKind.HANDOFF) != HandshakeTimeline.State.ACTIVE) timeline.begin(PhaseKind.HANDOFF, "Tunnel")
        val previous = iap2
        // The new link is installed before the old stream closes, so loop sees that iap2 changed
        // when its Bluetooth read fails, and keeps going.
        iap2 = Iap2Link(stream, WirelessTunnelIap2Handler(this))
        timeline.link(LinkKind.TUNNEL, LinkState.UP, "iAP2 tunnel")
        runCatching { previous?.stream?.close() }
        timeline.link(LinkKind.RFCOMM, LinkState.RELEASED, "Bluetooth")
        timeline.row(Direction.LOCAL, "Handoff", "iAP2 continues in the AirPlay tunnel")
        timeline.done(PhaseKind.HANDOFF)
        // If the screen stream already finished STREAMS, nothing else is awaited and the session
        // is connected.
        if (state(PhaseKind.STREAMS) == HandshakeTimeline.State.DONE) connected()
        return true
    }

    /** Handles every control-session message from the phone. */
    fun onIap2Incoming(frame: Iap2Frame) {
        // Unknown ids are shown in hex; for example, id 0x4E00 shows as 0x4e00.
        val name = MESSAGE_NAMES[frame.messageId] ?: "0x" + frame.messageId.toString(16)
        // REPLIES names the sent message this one answers; removing its row means each request row
        // takes at most one answer.
        val replyTo = REPLIES[frame.messageId]?.let { pendingRows.remove(it) }
        timeline.row(Direction.PHONE_TO_ACCESSORY, name, MEANINGS[frame.messageId] ?: name)
        debugLog("iap2 rx $name ${frame.body.size} bytes")
        when (frame.messageId) {
            START_IDENTIFICATION -> send(identificationInformation(), "IdentificationInformation", "What this head unit is and offers")
            IDENTIFICATION_ACCEPTED -> {
                replyTo?.let { timeline.reply(it, "200", "Accepted") }
                identified = true
                timeline.done(PhaseKind.IAP2)
                send(Iap2HidMessages.startMediaPlaybackRemote(), "StartHID", "Registers the media remote")
                // Group 0 asks for the items that nowPlaying reads as title, duration, album,
                // artist and artwork id (1, 4, 6, 12, 26), and group 1 asks for playing state and
                // position (0, 1).
                send(Iap2Messages.opaque(START_NOW_PLAYING) {
                    group(0) { none(1); none(4); none(6); none(12); none(26) }
                    group(1) { none(0); none(1) }
                }, "StartNowPlayingUpdates", "Asks for title, artist, album, artwork and position")
                // Commands from the media session bridge now go through a handler bound to this
                // controller.
                CarPlayMediaSessionBridge.setCommandHandler(SendMediaRemoteCommandHandler(this))
            }
            IDENTIFICATION_REJECTED -> {
                replyTo?.let { timeline.reply(it, "403", "Rejected") }
                // The ids of the rejected body's items go into the exception, and the catch in run
                // turns it into the failure shown.
                throw Iap2IdentificationException.Rejected(Iap2BodyReader.of(frame).list().map { it.id }.toSet(), frame.body)
            }
            REQUEST_CERTIFICATE -> {
                // The MFi phase takes the tag of the timeline's latest group, or an empty tag when
                // there is none.
                timeline.begin(PhaseKind.MFI, timeline.latestGroup?.tag.orEmpty())
                val chip = MfiCoprocessor.open(settings.mfiTarget).also { mfi = it }
                send(Iap2Messages.opaque(AUTHENTICATION_CERTIFICATE) { bytes(0, chip.certificate()) }, "AuthenticationCertificate", "Certificate of the ${chip.target.label} coprocessor")
            }
            REQUEST_CHALLENGE_RESPONSE -> {
                replyTo?.let { timeline.reply(it, "200") }
                // The challenge is the payload of item 0; first throws NoSuchElementException when
                // the body has no such item, which ends the session.
                val challenge = Iap2BodyReader.of(frame).list().first { it.id == 0 }.payload
                // Opens the chip again when no certificate was requested in this session.
                val chip = mfi ?: MfiCoprocessor.open(settings.mfiTarget)
                send(Iap2Messages.opaque(AUTHENTICATION_RESPONSE) { bytes(0, chip.sign(challenge)) }, "AuthenticationResponse", "Challenge signed by the coprocessor")
            }
            AUTHENTICATION_FAILED -> {
                replyTo?.let { timeline.reply(it, "401", "Failed") }
                throw IOException("The iPhone did not accept the MFi authentication")
            }
            AUTHENTICATION_SUCCEEDED -> {
                replyTo?.let { timeline.reply(it, "200", "Authenticated") }
                timeline.done(PhaseKind.MFI)
                // AirPlay is set up on the session thread inside this handler, before the next
                // frame is read.
                startAirPlay()
            }
            // The reporter decides what to send on start and stop, and each reply goes out through
            // send.
            Iap2VehicleStatus.START, Iap2VehicleStatus.STOP ->
                vehicleReporter?.handle(frame) { send(it, "VehicleStatusUpdate", "Vehicle values") }
            START_LOCATION -> startLocation(frame)
            // Stopping location also drops the wheel-speed request that startLocation may have
            // made.
            STOP_LOCATION -> {
                location.stop()
                vehicleSource?.requestSpeed(false)
            }
            NOW_PLAYING_UPDATE -> nowPlaying(frame)
            // Answered only when a hotspot was started, so wired sessions send nothing.
            REQUEST_WIFI_CONFIGURATION -> sendWifiConfiguration()
            else -> if (!identified && frame.messageId !in AUTHENTICATION) {
                // Before identification, any id outside the listed cases and the authentication
                // range ends the session; after it, such ids only get a timeline row.
                throw Iap2IdentificationException.UnexpectedMessage(frame.messageId)
            }
        }
    }

    private fun run() {
        // Each step blocks until it is done; loop returns when running turns false or no link is
        // installed.
        try {
            prepareVehicleData()
            if (settings.wireless) runWireless() else runWired()
            loop()
        } catch (error: Exception) {
            // Stopping closes the links under the session thread; that is not a failure.
            if (running) fail(error)
        } finally {
            // While still running, release is left to stop; after stop it closes whatever was made
            // between stop's release and this point.
            if (!running) release()
        }
    }

    private fun runWired() {
        // The planned phases fix the timeline's order, and the begin, await and done calls below
        // walk through them.
        timeline.plan(listOf(PhaseKind.USB, PhaseKind.USB_DATA, PhaseKind.IAP2, PhaseKind.MFI, PhaseKind.SESSION, PhaseKind.STREAMS))
        timeline.begin(PhaseKind.USB, "CarKit")
        val usb = context.getSystemService(UsbManager::class.java)
        status("Connect an iPhone by USB")
        timeline.await(PhaseKind.USB, "Connect an iPhone by USB")
        // Polls every 200 ms for the first attached device with vendor id APPLE_VENDOR_ID; stop
        // ends the wait with InterruptedException.
        val device = waitFor { usb.deviceList.values.firstOrNull { it.vendorId == APPLE_VENDOR_ID } }
        timeline.row(Direction.LOCAL, "USB device", "${device.productName ?: "iPhone"} attached", device.deviceName)
        if (!usb.hasPermission(device)) {
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
            // The permission result is not read from the broadcast; the wait below polls
            // hasPermission instead.
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            timeline.await(PhaseKind.USB, "Allow access to the iPhone")
            waitFor { device.takeIf { usb.hasPermission(it) } }
        }
        timeline.link(LinkKind.USB, LinkState.CONNECTING, "USB")
        timeline.done(PhaseKind.USB)
        timeline.begin(PhaseKind.USB_DATA, "CarKit")
        // Picks the first vendor-specific interface of subclass 0xF0 that has bulk endpoints in
        // both directions.
        val (iface, output, input) = iap2Interface(device)
            ?: throw IphoneUsbException.DeviceUnavailable("The iPhone offers no iAP2 interface")
        val connection = usb.openDevice(device) ?: throw IphoneUsbException.DeviceUnavailable("Android could not open the iPhone")
        // With force set to true, Android may detach a kernel driver that holds the interface; on
        // failure the opened connection is closed before throwing.
        if (!connection.claimInterface(iface, true)) {
            connection.close()
            throw IphoneUsbException.DeviceUnavailable("Android could not claim the iAP2 interface")
        }
        val session = Iap2UsbSession(connection, output, input)
        timeline.row(Direction.LOCAL, "iAP2 interface", "Bulk endpoints claimed", "interface ${iface.id}")
        timeline.link(LinkKind.USB, LinkState.UP, "USB")
        timeline.done(PhaseKind.USB_DATA)
        // Adapts the USB session to the stream interface that the Bluetooth link also uses.
        startIap2(object : BlockingDuplexByteStream {
            override fun read(timeoutMillis: Long) = session.read(timeoutMillis)
            override fun write(data: ByteArray, timeoutMillis: Int) = session.write(data, timeoutMillis)
            override fun close() = session.close()
        }, "CarKit", RunWiredIap2Handler(this))
    }

    private fun runWireless() {
        // Wireless adds the hotspot, Bluetooth, network and handoff phases around the same iAP2
        // and MFi steps.
        timeline.plan(listOf(
            PhaseKind.HOTSPOT, PhaseKind.BLUETOOTH, PhaseKind.IAP2, PhaseKind.MFI,
            PhaseKind.NETWORK, PhaseKind.SESSION, PhaseKind.STREAMS, PhaseKind.HANDOFF,
        ))
        timeline.begin(PhaseKind.HOTSPOT, "Wi-Fi")
        status("Starting the Wi-Fi hotspot")
        // The certificate is read before the hotspot starts because WIFI_P2P mode derives its SSID
        // and passphrase from it; the other modes ignore it.
        val certificate = MfiCoprocessor.open(settings.mfiTarget).certificate()
        val manager = wirelessHotspotManager(
            context, settings.hotspotMode, certificate,
            settings.manualHotspotSsid, settings.manualHotspotPassphrase, RunWirelessDebugLog(this),
        ).also { hotspotManager = it }
        // Blocks for up to 20 s. The manager was stored before this call, so release can close a
        // hotspot that comes up after stop.
        val info = manager.start(HOTSPOT_TIMEOUT_MILLIS).also { hotspot = it }
        // The band chip appears only when wifiBandLabel knows the band code.
        timeline.row(Direction.LOCAL, settings.hotspotMode.label, "Hotspot ${info.ssid} is up", chips = listOfNotNull(
            HandshakeTimeline.Chip(info.ssid),
            HandshakeTimeline.Chip("channel ${info.channel}"),
            wifiBandLabel(info.band)?.let { HandshakeTimeline.Chip(it) },
        ))
        timeline.link(LinkKind.WIFI, LinkState.UP, info.ssid)
        // Acquired only once the hotspot is up; release closes it with the other resources.
        performanceLock = WirelessPerformanceLock(context, RunWirelessDebugLog(this)).also { it.acquire() }
        timeline.done(PhaseKind.HOTSPOT)
        timeline.begin(PhaseKind.BLUETOOTH, "Bluetooth")
        status("Connecting to the iPhone over Bluetooth")
        timeline.link(LinkKind.RFCOMM, LinkState.CONNECTING, "Bluetooth")
        // Tries bonded devices for up to 20 s in total and throws IOException when none accepts.
        val (device, stream) = connectBluetoothIap2(context, BLUETOOTH_TIMEOUT_MILLIS, RunWirelessDebugLog(this))
        timeline.row(Direction.LOCAL, "RFCOMM", "Connected to ${device.address}")
        timeline.link(LinkKind.RFCOMM, LinkState.UP, "Bluetooth")
        timeline.done(PhaseKind.BLUETOOTH)
        startIap2(stream, "Bluetooth", RunWirelessIap2Handler(this))
    }

    // Setting iap2 last is what lets loop start reading from this stream.
    private fun startIap2(stream: BlockingDuplexByteStream, tag: String, handler: (Iap2Frame) -> Unit) {
        timeline.begin(PhaseKind.IAP2, tag)
        status("Identifying with the iPhone")
        timeline.await(PhaseKind.IAP2, "Waiting for the iPhone to start identification")
        iap2 = Iap2Link(stream, handler)
    }

    /** Reads the phone's messages until the link ends, with vehicle and location updates in between. */
    private fun loop() {
        // Each pass reads at most one frame, then sends any due vehicle values and location.
        while (running) {
            val link = iap2 ?: return
            // Waits no longer than the next vehicle or location deadline, clamped to 10 to 250 ms.
            // For example, a location due in 3 ms waits 10 ms, and nothing due waits 250 ms.
            val due = listOfNotNull(vehicleReporter?.pollTimeout(POLL_MILLIS), location.millisUntilDue()).minOrNull() ?: POLL_MILLIS
            val frame = try {
                link.reader.next(due.coerceIn(10L, POLL_MILLIS))
            } catch (error: IOException) {
                // The Bluetooth link closes on purpose when iAP2 moves into the tunnel.
                if (link !== iap2) continue
                throw error
            }
            // A null frame means the wait ran out with nothing read.
            frame?.let(link.handler)
            vehicleReporter?.tick { send(it, "VehicleStatusUpdate", "Vehicle values") }
            sendLocation()
        }
    }

    private fun startAirPlay() {
        val wireless = settings.wireless
        val port = settings.airPlayPort
        // Wireless first waits for the phone to join the hotspot and reach the port; wired goes
        // straight to SESSION.
        if (wireless) {
            timeline.begin(PhaseKind.NETWORK, "TCP $port")
            timeline.await(PhaseKind.NETWORK, "Waiting for the iPhone to join ${hotspot?.ssid}")
        } else {
            timeline.begin(PhaseKind.SESSION, "TCP $port")
        }
        val (width, height) = displaySize()
        // The view areas are kept for later background-session stores.
        val areas = CarPlayViewAreas.build(width, height, settings.savedSizes, settings.displayScaleTenths, safeArea).also { viewAreas = it }
        // The view area matching the current size is the initial one; with no match, area 0 is
        // used.
        val index = areas.indexFor(width, height) ?: 0
        val base = AirPlayDisplayConfig(
            widthPixels = areas.widthPixels,
            heightPixels = areas.heightPixels,
            safeArea = areas.areas[index].safeArea,
            primaryViewArea = areas.areas[index],
            viewAreas = areas.areas,
            initialViewArea = index,
        )
        // The web display settings may replace parts of this description.
        val display = settings.webDisplay.override(base)
        // When enabled, the web display session gets sendTouch so its input reaches the phone.
        web = if (settings.webDisplay.enabled) WebDisplaySession(context, settings.webDisplay, settings.webDisplayPort, ::sendTouch, log::info) else null
        val audioFocus = CarPlayBackgroundSession.audioFocus(context)
        // The sink is built at the size of the final description, after any web display override.
        val androidSink = AndroidMediaSink(
            context = context,
            videoWidth = display.widthPixels,
            videoHeight = display.heightPixels,
            preferSoftwareHevcDecoder = settings.hevcSoftwareDecoder,
            advancedAudioChannelMapping = settings.advancedAudioChannelMapping,
            mediaMetricsMonitor = if (mediaMetrics) MediaMetricsMonitor(log::info) else null,
            onScreenStreamActiveChanged = ::screenStreamActive,
            mediaTap = web?.tap,
            audioFocus = audioFocus,
        ).also { sink = it }
        web?.attach(androidSink)
        // Requests focus when audio starts and captures packets while that setting is on.
        val mediaSink = object : MediaSink by androidSink {
            override fun onAudioStarted(type: Int, format: AudioFormat, firstSample: Int) {
                androidSink.onAudioStarted(type, format, firstSample)
                // Focus is requested after the sink has started the stream.
                audioFocus.requestFromHost()
            }

            override fun onAudioRtp(type: Int, format: AudioFormat, rtp: ByteArray, sample: Int) {
                // Packets are captured before playback, in the order they arrive.
                if (audioPacketCapture) capture(type, rtp)
                androidSink.onAudioRtp(type, format, rtp, sample)
            }
        }
        val media = CarPlayMediaEngine(
            sink = mediaSink,
            microphoneEnabled = true,
            log = log::debug,
            videoPacketLog = log::appendVideoPacket,
            onScreenStarted = ::screenStarted,
            onStreamsChanged = { timeline.streams(it) },
        ).also { engine = it }
        // Only wireless sessions receive iAP2 through the AirPlay tunnel.
        if (wireless) media.setIapTunnelHandler(WirelessTunnelControlHandler(this))
        // The offered audio formats depend on the quality setting, the link kind and the cached
        // decoder capabilities, if there are any.
        val formats = CarPlayAudioFormats.build(settings.audioQuality, true, wireless, AudioQualityCapabilities.cached()?.allowedFormatBits)
        // This is the description offered to the phone; hevc is listed only when that setting is
        // on.
        val info = mapOf(
            "name" to "xcertplay",
            "display" to mapOf(
                "uuid" to MAIN_DISPLAY_UUID,
                "widthPixels" to display.widthPixels,
                "heightPixels" to display.heightPixels,
                "safeArea" to insets(display.safeArea),
                "viewAreas" to display.viewAreas.map { mapOf("widthPixels" to it.widthPixels, "heightPixels" to it.heightPixels, "safeArea" to insets(it.safeArea)) },
                "initialViewArea" to display.initialViewArea,
            ),
            "videoCodecs" to if (settings.hevc) listOf("h264", "hevc") else listOf("h264"),
            "audioFormats" to formats,
        )
        // Wireless sessions route AirPlay debug messages through a separate adapter, while wired
        // ones log them directly.
        val listener = if (wireless) StartAirPlayDebugLog(this) else ::debugLog
        // Started last, once the engine and sink exist, so the first connection finds them ready.
        receiver = AirPlayReceiver(port, info, sessionListener(listener), media).also { it.start() }
        debugLog("AirPlay receiver listening on $port, display ${display.widthPixels}x${display.heightPixels}, areas $areas")
        timeline.link(LinkKind.AIRPLAY, LinkState.LISTENING, "AirPlay :$port")
        // Publishes the sink, size, timeline, screens and view areas to CarPlayBackgroundSession;
        // screenStreamActive stores them again as screens change.
        CarPlayBackgroundSession.store(this, androidSink, display.widthPixels, display.heightPixels, timeline, activeScreens.toSet(), areas)
        status("Waiting for the iPhone to open AirPlay")
        // Wireless sessions await the phone in the NETWORK phase begun above instead.
        if (!wireless) timeline.await(PhaseKind.SESSION, "Waiting for the iPhone to open AirPlay")
    }

    private fun insets(area: AirPlayInsets?) = area?.let { mapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom) }

    private fun sessionListener(debug: (String) -> Unit) = object : AirPlaySessionListener {
        // In wireless sessions, device info is the first sign that the phone joined the hotspot
        // and reached the port, so NETWORK ends here.
        override fun onDeviceInfo(session: AirPlaySession, info: AirPlayDeviceInfo) {
            timeline.row(Direction.PHONE_TO_ACCESSORY, "Device info", "${info.name} (${info.model}, ${info.osVersion})")
            if (settings.wireless) {
                timeline.done(PhaseKind.NETWORK)
                timeline.begin(PhaseKind.SESSION, "TCP ${settings.airPlayPort}")
            }
        }

        override fun onSessionActive(session: AirPlaySession) {
            // Makes sendTouch work from now until the session ends.
            airPlay = session
            timeline.link(LinkKind.AIRPLAY, LinkState.UP, "AirPlay")
            timeline.done(PhaseKind.SESSION)
            timeline.begin(PhaseKind.STREAMS, "TCP ${settings.airPlayPort}")
            timeline.await(PhaseKind.STREAMS, "Waiting for the screen stream")
            status("Waiting for the screen stream")
        }

        override fun onSessionEnded(session: AirPlaySession) {
            // Cleared only if it is still the current session, so a late end of an old session
            // cannot drop a newer one.
            if (airPlay === session) airPlay = null
            timeline.link(LinkKind.AIRPLAY, LinkState.OFF, "AirPlay")
            // Stream count and video are reset, so a later session starts from zero.
            timeline.streams(0)
            timeline.videoStopped()
        }

        override fun onCommand(session: AirPlaySession, type: String, params: Map<String, Any?>) =
            debug("AirPlay command $type $params")

        override fun onTransportError(message: String) = log.info(message)

        override fun onDebugLog(message: String) = debug(message)
    }

    // Locked together with startWirelessTunnelControl, so HANDOFF is begun by only one of the two,
    // whichever runs first.
    @Synchronized
    private fun screenStarted(type: Int, width: Int, height: Int) {
        timeline.row(Direction.PHONE_TO_ACCESSORY, "Screen stream", "Stream $type at ${width}x$height")
        // Every stream gets a timeline row, but only MAIN_SCREEN drives the phases.
        if (type != MAIN_SCREEN) return
        timeline.videoStarted(width, height)
        // Only the first main screen stream after SESSION ends STREAMS; later ones are only
        // recorded.
        if (state(PhaseKind.STREAMS) != HandshakeTimeline.State.ACTIVE) return
        timeline.done(PhaseKind.STREAMS)
        when {
            // Wired sessions, and wireless ones whose tunnel already arrived, are connected now;
            // otherwise HANDOFF waits for the tunnel.
            !settings.wireless || state(PhaseKind.HANDOFF) == HandshakeTimeline.State.DONE -> connected()
            else -> {
                timeline.begin(PhaseKind.HANDOFF, "Tunnel")
                timeline.await(PhaseKind.HANDOFF, "Waiting for iAP2 in the AirPlay tunnel")
            }
        }
    }

    // Null when the phase is not in the current plan, for example HANDOFF in a wired session.
    private fun state(kind: PhaseKind) = timeline.phases.firstOrNull { it.kind == kind }?.state

    private fun connected() {
        timeline.complete()
        status("Connected")
    }

    private fun screenStreamActive(type: Int, active: Boolean) {
        // A snapshot is taken under the lock, so the store below never sees the set change.
        val screens = synchronized(activeScreens) {
            if (active) activeScreens += type else activeScreens -= type
            activeScreens.toSet()
        }
        // Stored only once a sink exists, with the size of the current video stream.
        sink?.let { CarPlayBackgroundSession.store(this, it, timeline.streamWidth, timeline.streamHeight, timeline, screens, viewAreas) }
        onScreenStreamActive(type, active)
    }

    // Appends length-prefixed records to a file per stream type in filesDir, kept across sessions.
    // Each record is a 2-byte big-endian length and then the packet, so a 172-byte packet starts
    // with 0x00 0xAC.
    private fun capture(type: Int, rtp: ByteArray) = synchronized(captures) {
        val out = captures.getOrPut(type) {
            DataOutputStream(FileOutputStream(File(context.filesDir, "audio-capture-$type.rtp"), true).buffered())
        }
        out.writeShort(rtp.size)
        out.write(rtp)
        // Flushed after each packet, so the file holds every record written so far.
        out.flush()
    }

    private fun prepareVehicleData() {
        // The source is picked by the configured source id from the installed entries.
        val source = VehicleDataEntries.select(
            InstalledVehicleDataEntries.all { VehicleProfileParser.parse(VehicleProfileRepository(context).load().text) },
            settings.vehicleData.sourceId,
        ).create(VehicleDataSourceRequest(context, settings.vehicleData)).also { vehicleSource = it }
        val started = source.start()
        // Waits up to 1.5 s for a first snapshot, which decides what is advertised; a source that
        // did not start advertises nothing.
        val advertised = if (started) Iap2VehicleStatus.capabilities(source.awaitSnapshot(VEHICLE_PREFLIGHT_MILLIS)) else emptySet()
        debugLog("Vehicle data ${if (started) "started" else "unavailable"}, advertising $advertised")
        vehicleReporter = Iap2VehicleStatusReporter(source, advertised)
        if (locationReporting) {
            // Made only when reporting is on at setup; otherwise startLocation builds one on
            // demand.
            locationProvider = VehicleLocationProvider(AndroidLocationSource(context), settings.vehicleData, SystemClock::elapsedRealtime)
                .also { it.prewarm() }
        }
    }

    // Reuses the provider made at setup, or makes one if reporting was off at that time.
    private fun startLocation(frame: Iap2Frame) {
        val provider = locationProvider
            ?: VehicleLocationProvider(AndroidLocationSource(context), settings.vehicleData, SystemClock::elapsedRealtime)
                .also { locationProvider = it }
        // The checks short-circuit: the provider starts only when reporting is on, and the request
        // is tried only after the provider has started.
        if (!locationReporting || !provider.start() || !location.request(frame)) {
            timeline.row(Direction.LOCAL, "Location", "Location reporting is off or unavailable", warning = true)
            return
        }
        // Wheel speed is requested only when the subscription includes component 4 and the
        // wheel-speed feature is enabled.
        if (4 in location.components && settings.vehicleData.isEnabled(VehicleDataFeature.WHEEL_SPEED)) vehicleSource?.requestSpeed(true)
    }

    private fun sendLocation() {
        // Checked on every loop pass, so a change to locationReporting takes effect within one
        // poll.
        if (!locationReporting && location.components.isNotEmpty()) {
            location.stop()
            locationProvider?.stop()
        }
        // A due time of 0 means a report is owed now.
        if (!locationReporting || location.millisUntilDue() != 0L) return
        // With no provider or no NMEA yet, nothing is sent on this pass.
        var nmea = locationProvider?.latestNmea() ?: return
        if (settings.vehicleData.isEnabled(VehicleDataFeature.WHEEL_SPEED)) {
            // The PASCD sentence for the latest speed is appended to the position sentences.
            vehicleSource?.latestSpeed()?.let { nmea += NmeaLocationEncoder.pascd(it) }
        }
        // The subscription's filter decides what is sent; null means nothing to send.
        val sentences = location.filter(nmea) ?: return
        send(Iap2Messages.opaque(LOCATION_INFORMATION) {
            // Each non-empty CRLF-separated sentence becomes one item 0, and the row lists their
            // types, for example "$GPGGA, $GPRMC".
            sentences.split("\r\n").filter { it.isNotEmpty() }.forEach { string(0, it) }
        }, "LocationInformation", sentences.lineSequence().filter { it.isNotEmpty() }.joinToString { it.substringBefore(',') })
    }

    private fun nowPlaying(frame: Iap2Frame) {
        // Starts from the published state, so fields absent from this update keep their values.
        var state = CarPlayMediaSessionBridge.state
        Iap2BodyReader.of(frame).list().forEach { group ->
            Iap2BodyReader(group.payload).list().forEach { item ->
                when (group.id to item.id) {
                    0 to 1 -> state = state.copy(title = Iap2BodyReader.string(item))
                    0 to 4 -> state = state.copy(durationMillis = Iap2BodyReader.number(item))
                    0 to 6 -> state = state.copy(album = Iap2BodyReader.string(item))
                    0 to 12 -> state = state.copy(artist = Iap2BodyReader.string(item))
                    0 to 26 -> Iap2BodyReader.number(item).toInt().let { id ->
                        artworkTransferId = id
                        // A new artwork id drops artwork from another transfer until the new
                        // transfer arrives.
                        state = state.copy(artwork = state.artwork?.takeIf { it.fileTransferId == id })
                    }
                    // A value of 1 means playing; any other value means not playing.
                    1 to 0 -> state = state.copy(playing = Iap2BodyReader.number(item) == 1L)
                    1 to 1 -> state = state.copy(positionMillis = Iap2BodyReader.number(item))
                }
            }
        }
        CarPlayMediaSessionBridge.publish(state)
    }

    private fun sendWifiConfiguration() {
        // With no hotspot, as in wired sessions, there is no reply.
        val info = hotspot ?: return
        send(Iap2Messages.opaque(WIFI_CONFIGURATION) {
            string(0, info.ssid)
            string(1, info.passphrase)
            u8(2, WPA2_PERSONAL)
            // Written as one byte, and 0 when the manager could not tell the channel.
            u8(3, info.channel)
        }, "WiFiConfigurationInformation", "Hotspot ${info.ssid}")
    }

    // Describes the accessory: name strings, the message ids it sends and receives, the transport
    // component for the link kind and the media remote. Vehicle status and location are included
    // only when they are enabled.
    private fun identificationInformation(): Iap2Frame = Iap2BodyBuilder.opaque(IDENTIFICATION_INFORMATION).apply {
        string(0, "xcertplay")
        string(1, "xcertplay-headunit")
        string(2, "Evvelin")
        string(3, "0001")
        string(4, "1.0")
        string(5, "1.0")
        // Sent ids are 2-byte big-endian pairs in ascending order, and received ids are every
        // named id that is not sent, so MESSAGE_NAMES and SENT must stay in step with what is
        // handled.
        bytes(6, messageIds(SENT))
        bytes(7, messageIds(MESSAGE_NAMES.keys - SENT))
        u8(8, 0)
        u16(9, 0)
        string(12, "en")
        string(13, "en")
        if (settings.wireless) {
            // The transport component is group 17 for Bluetooth and group 16 for USB host,
            // matching the link in use.
            group(17) { u16(0, 1); string(1, "Bluetooth"); none(2) }
        } else {
            group(16) { u16(0, 1); string(1, "USB host"); none(2) }
        }
        group(18) { u16(0, Iap2HidMessages.MEDIA_PLAYBACK_COMPONENT_ID); string(1, "Media remote"); u8(2, 2) }
        // Group 21 appears only when the reporter advertises at least one value, and it lists the
        // ids in ascending order.
        vehicleReporter?.advertised?.takeIf { it.isNotEmpty() }?.let { ids ->
            group(21) { u16(0, 2); string(1, "Vehicle status"); ids.sorted().forEach { none(it) } }
        }
        // GGA, RMC, and PASCD (vehicle speed data) when wheel speed is on.
        if (locationReporting) group(22) {
            u16(0, 3); string(1, "Location"); none(17); none(18)
            if (settings.vehicleData.isEnabled(VehicleDataFeature.WHEEL_SPEED)) none(20)
        }
    }.build()

    private fun send(frame: Iap2Frame, name: String, meaning: String): Int {
        // Throws when no link is installed; on the session thread that ends the session, and on
        // the key thread it is swallowed.
        val link = iap2 ?: throw IOException("No iAP2 link")
        val row = timeline.row(Direction.ACCESSORY_TO_PHONE, name, meaning)
        // Only messages the phone answers are remembered, so REPLIES can find their rows.
        if (frame.messageId in AWAITS_REPLY) pendingRows[frame.messageId] = row
        // Locked on the link, so the session thread, the key thread and file-transfer replies
        // never interleave frames.
        synchronized(link) { link.stream.write(frame.encode(), WRITE_TIMEOUT_MILLIS) }
        debugLog("iap2 tx $name ${frame.body.size} bytes")
        return row
    }

    private fun fail(error: Exception) {
        // Maps the error type to the title shown in the status and the timeline; anything else
        // counts as a generic failure.
        val title = when (error) {
            is Iap2IdentificationException.Rejected -> "iAP2 identification rejected"
            is Iap2IdentificationException.UnexpectedMessage -> "Unexpected iAP2 message"
            is IphoneUsbException -> "iPhone unavailable"
            is EOFException -> "iPhone disconnected"
            else -> "Session failed"
        }
        log.info("Error: $title: ${error.message}")
        timeline.fail(title, error.message)
        status(title)
    }

    private fun status(text: String) {
        onStatus(text)
        log.info(text)
    }

    private fun <T : Any> waitFor(value: () -> T?): T {
        // Stops polling as soon as running turns false and throws InterruptedException, which run
        // then ignores.
        while (running) {
            value()?.let { return it }
            Thread.sleep(WAIT_STEP_MILLIS)
        }
        throw InterruptedException()
    }

    // The first interface with vendor-specific class, subclass IAP2_SUBCLASS and both a bulk OUT
    // and a bulk IN endpoint, or null if there is none.
    private fun iap2Interface(device: UsbDevice): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? =
        (0 until device.interfaceCount).map(device::getInterface).firstNotNullOfOrNull { iface ->
            if (iface.interfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC || iface.interfaceSubclass != IAP2_SUBCLASS) return@firstNotNullOfOrNull null
            val endpoints = (0 until iface.endpointCount).map(iface::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            if (output != null && input != null) Triple(iface, output, input) else null
        }

    // Two bytes per id, high byte first, in ascending order: ids 0x1D01 and 0xAA01 give 1D 01 AA
    // 01.
    private fun messageIds(ids: Collection<Int>) = ids.sorted().flatMap { listOf((it ushr 8).toByte(), it.toByte()) }.toByteArray()

    companion object {
        const val APPLE_VENDOR_ID = 0x05AC
        const val IAP2_SUBCLASS = 0xF0
        const val ACTION_USB_PERMISSION = "com.evvelin.xcertplay.USB_PERMISSION"
        const val MAIN_SCREEN = 110
        const val MAIN_DISPLAY_UUID = "8d2fa0b4-63f4-4b6a-9f47-0d1b3c2e5a10"
        private const val POLL_MILLIS = 250L
        private const val WAIT_STEP_MILLIS = 200L
        // Used for every write on the link.
        private const val WRITE_TIMEOUT_MILLIS = 2_000
        private const val HOTSPOT_TIMEOUT_MILLIS = 20_000L
        private const val BLUETOOTH_TIMEOUT_MILLIS = 20_000L
        private const val VEHICLE_PREFLIGHT_MILLIS = 1_500L
        private const val WPA2_PERSONAL = 2

        const val START_IDENTIFICATION = 0x1D00
        const val IDENTIFICATION_INFORMATION = 0x1D01
        const val IDENTIFICATION_ACCEPTED = 0x1D02
        const val IDENTIFICATION_REJECTED = 0x1D03
        const val REQUEST_CERTIFICATE = 0xAA00
        const val AUTHENTICATION_CERTIFICATE = 0xAA01
        const val REQUEST_CHALLENGE_RESPONSE = 0xAA02
        const val AUTHENTICATION_RESPONSE = 0xAA03
        const val AUTHENTICATION_FAILED = 0xAA04
        const val AUTHENTICATION_SUCCEEDED = 0xAA05
        const val START_NOW_PLAYING = 0x5000
        const val NOW_PLAYING_UPDATE = 0x5001
        const val START_LOCATION = 0xFFFA
        const val LOCATION_INFORMATION = 0xFFFB
        const val STOP_LOCATION = 0xFFFC
        const val REQUEST_WIFI_CONFIGURATION = 0x5702
        const val WIFI_CONFIGURATION = 0x5703

        // The ids 0xAA00 to 0xAA05, which are allowed before identification is accepted.
        private val AUTHENTICATION = REQUEST_CERTIFICATE..AUTHENTICATION_SUCCEEDED

        // Also the source of the received-id list in identificationInformation.
        val MESSAGE_NAMES = mapOf(
            START_IDENTIFICATION to "StartIdentification",
            IDENTIFICATION_INFORMATION to "IdentificationInformation",
            IDENTIFICATION_ACCEPTED to "IdentificationAccepted",
            IDENTIFICATION_REJECTED to "IdentificationRejected",
            REQUEST_CERTIFICATE to "RequestAuthenticationCertificate",
            AUTHENTICATION_CERTIFICATE to "AuthenticationCertificate",
            REQUEST_CHALLENGE_RESPONSE to "RequestAuthenticationChallengeResponse",
            AUTHENTICATION_RESPONSE to "AuthenticationResponse",
            AUTHENTICATION_FAILED to "AuthenticationFailed",
            AUTHENTICATION_SUCCEEDED to "AuthenticationSucceeded",
            0x6800 to "StartHID",
            0x6802 to "AccessoryHIDReport",
            0x6803 to "StopHID",
            Iap2VehicleStatus.START to "StartVehicleStatusUpdates",
            Iap2VehicleStatus.UPDATE to "VehicleStatusUpdate",
            Iap2VehicleStatus.STOP to "StopVehicleStatusUpdates",
            START_LOCATION to "StartLocationInformation",
            LOCATION_INFORMATION to "LocationInformation",
            STOP_LOCATION to "StopLocationInformation",
            START_NOW_PLAYING to "StartNowPlayingUpdates",
            NOW_PLAYING_UPDATE to "NowPlayingUpdate",
            REQUEST_WIFI_CONFIGURATION to "RequestWiFiConfigurationInformation",
            WIFI_CONFIGURATION to "WiFiConfigurationInformation",
        )

        // Every id listed here is declared as sent; the rest of MESSAGE_NAMES is declared as
        // received.
        private val SENT = setOf(
            IDENTIFICATION_INFORMATION, AUTHENTICATION_CERTIFICATE, AUTHENTICATION_RESPONSE,
            0x6800, 0x6802, 0x6803, Iap2VehicleStatus.UPDATE, LOCATION_INFORMATION, START_NOW_PLAYING, WIFI_CONFIGURATION,
        )

        // Only messages the phone sends have meanings here; any other message falls back to its
        // name in the row.
        private val MEANINGS = mapOf(
            START_IDENTIFICATION to "The iPhone asks who this head unit is",
            REQUEST_CERTIFICATE to "The iPhone asks for the MFi certificate",
            REQUEST_CHALLENGE_RESPONSE to "The iPhone sends a challenge to sign",
            AUTHENTICATION_SUCCEEDED to "The iPhone accepts the head unit",
            Iap2VehicleStatus.START to "The iPhone asks for vehicle values",
            Iap2VehicleStatus.STOP to "The iPhone stops vehicle values",
            START_LOCATION to "The iPhone asks for location",
            STOP_LOCATION to "The iPhone stops location",
            NOW_PLAYING_UPDATE to "What the iPhone is playing",
            REQUEST_WIFI_CONFIGURATION to "The iPhone asks how to join the hotspot",
        )

        /** Message the phone answers with -> message it answers. */
        private val REPLIES = mapOf(
            IDENTIFICATION_ACCEPTED to IDENTIFICATION_INFORMATION,
            IDENTIFICATION_REJECTED to IDENTIFICATION_INFORMATION,
            REQUEST_CHALLENGE_RESPONSE to AUTHENTICATION_CERTIFICATE,
            AUTHENTICATION_FAILED to AUTHENTICATION_RESPONSE,
            AUTHENTICATION_SUCCEEDED to AUTHENTICATION_RESPONSE,
        )

        // IdentificationInformation, AuthenticationCertificate and AuthenticationResponse, the
        // messages whose rows wait for an answer.
        private val AWAITS_REPLY = REPLIES.values.toSet()
    }
}
