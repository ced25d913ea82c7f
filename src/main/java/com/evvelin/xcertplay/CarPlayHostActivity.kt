/*
 * Hosts the user interface and the one live connection attempt. Compose screens read the
 * activity's observable state and call its public methods. Those methods save each settings change
 * through [AirPlayPersistence] and, for some settings, push it into the running
 * [CarPlayController]. Session callbacks arrive on other threads and are posted to the main looper
 * before they touch any state. The [HandshakeTimeline] changes in place, so a separate revision
 * counter is what makes the home screen redraw. Every reconnect stops the old controller and
 * builds a new one with a fresh timeline that carries the previous failure. The cluster preview
 * window is created and removed as that stream starts and stops.
 */
package com.evvelin.xcertplay

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.evvelin.xcertplay.airplay.SafeAreaRect
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.MfiTarget
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.ui.components.IconVectors
import com.evvelin.xcertplay.ui.home.HOME_SCREEN_ICONS
import com.evvelin.xcertplay.ui.home.HomeScreen
import com.evvelin.xcertplay.ui.settings.AudioQualityScreen
import com.evvelin.xcertplay.ui.settings.SettingsScreen
import com.evvelin.xcertplay.ui.settings.VehicleProfileScreen
import com.evvelin.xcertplay.ui.theme.LavenderTheme
import com.evvelin.xcertplay.vehicle.source.VehicleDataEntries
import com.evvelin.xcertplay.vehicle.source.VehicleDataSource
import com.evvelin.xcertplay.vehicle.source.VehicleDataSourceRequest
import com.evvelin.xcertplay.vehicle.profile.VehicleProfileParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's start: shows the home screen with the live session, the settings, audio quality and
 * vehicle profile screens, and the cluster preview window; owns the running [CarPlayController].
 */
class CarPlayHostActivity : ComponentActivity() {
    /**
     * Which screen is shown; back goes from the audio quality and vehicle profile screens to
     * settings, and from settings to home.
     */
    enum class Screen { HOME, SETTINGS, AUDIO_QUALITY, VEHICLE_PROFILE }

    /**
     * The log object belongs to [CarPlayBackgroundSession], not to this activity, which subscribes
     * to it in [onCreate] and unsubscribes in [onDestroy].
     */
    private val log = CarPlayBackgroundSession.log
    /**
     * Session callbacks come from other threads; every state change they cause is posted through
     * this handler to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null before the first [startSession] and after [onDestroy]; replaced on every reconnect.
     */
    private var controller: CarPlayController? = null

    var screen by mutableStateOf(Screen.HOME)
    /**
     * Changed only through [updateSettings], so every change is also saved.
     */
    var settings by mutableStateOf(CarPlaySettings())
        private set
    var timeline by mutableStateOf<HandshakeTimeline?>(null)
        private set
    /**
     * Bumped on each timeline change; the timeline object stays the same, so the home screen needs
     * this counter to notice new content.
     */
    private var revision by mutableIntStateOf(0)
    private var status by mutableStateOf("")
    private var logLines by mutableStateOf(emptyList<ScreenLogLine>())

    /** The vehicle profile being edited: its text, where it came from, the last outcome and diagnostics. */
    var profileDraft by mutableStateOf(VehicleProfileRepository.Selection("", ""))
        private set
    var profileMessage by mutableStateOf<String?>(null)
        private set
    var profileDiagnostics by mutableStateOf<String?>(null)
        private set
    /**
     * The data source and polling job started by [startVehicleDiagnostics]; the two are always
     * ended together.
     */
    private var diagnostics: Pair<VehicleDataSource, Job>? = null
    /**
     * Launched in [onCreate] only for the permissions not yet granted.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // The session that started without them could not use the microphone, location or Bluetooth.
        if (granted.values.any { it }) reconnectManually()
    }
    /**
     * A null uri means the picker was dismissed, and nothing happens.
     */
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { lifecycleScope.launch { importVehicleProfile(it) } }
    }

    /** The floating cluster preview (stream 111), its position and its pinch scale. */
    var clusterPreviewWindow: View? = null
        private set
    /**
     * Kept outside the view, so a new preview window opens where the last one was and at the same
     * scale.
     */
    var clusterWindowX = 0f
    var clusterWindowY = 0f
    var clusterWindowScale = 1f

    /**
     * Settings are loaded before anything reads them, and the log and audio focus are then set
     * from them. The first session starts before permissions are asked; if any are granted later,
     * the permission callback starts the session again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AirPlayPersistence.load(this)
        log.debugLogs = settings.debugLogs
        log.videoFrameLogs = settings.videoFrameLogs
        log.onChange = { mainHandler.post { logLines = log.snapshot().lines } }
        CarPlayBackgroundSession.audioFocus(this).setEnabled(settings.audioFocusEnabled)
        IconVectors.preload(resources, HOME_SCREEN_ICONS)
        setContent {
            LavenderTheme(darkTheme = isDarkMode(resources.configuration.uiMode)) {
                // Leaving the profile screen stops its diagnostics, so the data source does not
                // keep running unseen.
                BackHandler(screen != Screen.HOME) {
                    if (screen == Screen.VEHICLE_PROFILE) stopVehicleDiagnostics()
                    screen = if (screen == Screen.SETTINGS) Screen.HOME else Screen.SETTINGS
                }
                when (screen) {
                    Screen.HOME -> HomeScreen(
                        timeline = timeline,
                        revision = revision,
                        status = status,
                        wireless = settings.wireless,
                        debugLogs = settings.debugLogs,
                        logLines = logLines,
                        onOpenSettings = { screen = Screen.SETTINGS },
                        onRetry = ::reconnectManually,
                    )
                    Screen.SETTINGS -> SettingsScreen(this, settings)
                    Screen.AUDIO_QUALITY -> AudioQualityScreen(this, settings)
                    Screen.VEHICLE_PROFILE -> VehicleProfileScreen(this)
                }
            }
        }
        // Passes null because the first attempt has no earlier failure to report.
        startSession(null)
        RUNTIME_PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            .takeIf { it.isNotEmpty() }
            ?.let { permissions.launch(it.toTypedArray()) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An iPhone plugged in after a failed attempt starts a fresh one; a waiting attempt finds it itself.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED && timeline?.failure != null) reconnectManually()
    }

    /**
     * Stops the diagnostics and the controller, and clears the log listener so the log no longer
     * posts into a destroyed activity.
     */
    override fun onDestroy() {
        stopVehicleDiagnostics()
        controller?.stop()
        controller = null
        log.onChange = null
        super.onDestroy()
    }

    /**
     * Applies the change to the current value and saves the whole result; callers only describe
     * the field they alter.
     */
    fun updateSettings(change: (CarPlaySettings) -> CarPlaySettings) {
        settings = change(settings)
        AirPlayPersistence.save(this, settings)
    }

    /**
     * A new attempt starts at once so that the new connection mode is used without waiting.
     */
    fun onWirelessChanged(enabled: Boolean) {
        updateSettings { it.copy(wireless = enabled) }
        reconnectManually()
    }

    /**
     * Only saved: the running controller received its settings when it was built, so this takes
     * effect with the next session.
     */
    fun onHotspotModeSelected(mode: WirelessHotspotMode) = updateSettings { it.copy(hotspotMode = mode) }

    fun onMfiTargetSelected(target: MfiTarget) = updateSettings { it.copy(mfiTarget = target) }

    /**
     * The log flag changes at once, without a reconnect.
     */
    fun onDebugLogsChanged(enabled: Boolean) {
        updateSettings { it.copy(debugLogs = enabled) }
        log.debugLogs = enabled
    }

    /**
     * Like the hotspot mode, this is only saved until the next session starts.
     */
    fun onHevcChanged(enabled: Boolean) = updateSettings { it.copy(hevc = enabled) }

    fun onHevcSoftwareDecoderChanged(enabled: Boolean) = updateSettings { it.copy(hevcSoftwareDecoder = enabled) }

    fun onAudioFocusEnabledChanged(enabled: Boolean) {
        updateSettings { it.copy(audioFocusEnabled = enabled) }
        CarPlayBackgroundSession.audioFocus(this).setEnabled(enabled)
    }

    /**
     * Saved, and also passed straight to the running controller if there is one.
     */
    fun onAudioPacketCaptureChanged(enabled: Boolean) {
        updateSettings { it.copy(audioPacketCapture = enabled) }
        controller?.audioPacketCapture = enabled
    }

    fun onAdvancedAudioChannelMappingChanged(enabled: Boolean) = updateSettings { it.copy(advancedAudioChannelMapping = enabled) }

    fun onMediaMetricsChanged(enabled: Boolean) {
        updateSettings { it.copy(mediaMetrics = enabled) }
        controller?.setMediaMetrics(enabled)
    }

    fun onVideoFrameLogsChanged(enabled: Boolean) {
        updateSettings { it.copy(videoFrameLogs = enabled) }
        log.videoFrameLogs = enabled
    }

    fun onLocationReportingChanged(enabled: Boolean) {
        updateSettings { it.copy(locationReporting = enabled) }
        controller?.setLocationReporting(enabled)
    }

    fun openAudioQualitySettings() {
        screen = Screen.AUDIO_QUALITY
    }

    /** Ends the running attempt and starts a fresh one that remembers how the last one failed. */
    fun reconnectManually() {
        // The old controller's timeline gives the failure summary; it is null when there was no
        // controller or the attempt had not failed.
        val previous = controller
        previous?.stop()
        startSession(previous?.timeline?.failureSummary())
    }

    /**
     * The draft starts from the stored selection, so edits stay a draft until
     * [saveVehicleProfile].
     */
    fun openVehicleProfile() {
        val selection = VehicleProfileRepository(this).load()
        profileDraft = selection
        profileMessage = selection.message
        screen = Screen.VEHICLE_PROFILE
    }

    /**
     * Only JSON and plain text documents are offered.
     */
    fun pickVehicleProfileDocument() = openDocument.launch(arrayOf("application/json", "text/plain"))

    /**
     * A file that cannot be read leaves the draft as it was and only shows a message. Otherwise
     * diagnostics are stopped, because they ran the draft being replaced, and the source is set to
     * the bundled prefix plus the file name.
     */
    fun pickBundledVehicleProfile(fileName: String) {
        val text = VehicleProfileRepository(this).bundled(fileName) ?: return setVehicleProfileMessage("Cannot read $fileName")
        stopVehicleDiagnostics()
        setVehicleProfileJson(text)
        setVehicleProfileSource(VehicleProfileRepository.BUNDLED_PREFIX + fileName)
        setVehicleProfileMessage(null)
    }

    /**
     * The staged file is read on the IO dispatcher; any exception becomes a rejection message and
     * the current draft is kept.
     */
    fun importStagedVehicleProfile() {
        lifecycleScope.launch {
            val source = VehicleProfileRepository(this@CarPlayHostActivity).externalImportFile()
            runCatching { withContext(Dispatchers.IO) { importVehicleProfileFromDisk(source) } }
                .onSuccess { json ->
                    stopVehicleDiagnostics()
                    setVehicleProfileJson(json)
                    setVehicleProfileSource(VehicleProfileRepository.IMPORTED)
                    setVehicleProfileMessage("Validated draft. Save & Reconnect applies it.")
                }
                .onFailure { setVehicleProfileMessage("Import rejected; previous profile retained: ${it.message}") }
        }
    }

    /** Saves the draft as the active profile and reconnects with it. */
    fun saveVehicleProfile() {
        // The reconnect runs only after a successful save, so a failed save leaves the running
        // session alone.
        runCatching { VehicleProfileRepository(this).save(profileDraft) }
            .onSuccess {
                setVehicleProfileMessage("Saved.")
                reconnectManually()
            }
            .onFailure { setVehicleProfileMessage("Not saved: ${it.message}") }
    }

    /** Runs the draft profile in diagnostic mode and shows its text once a second. */
    fun startVehicleDiagnostics() {
        // Ends any earlier run first, so at most one source and one polling job exist.
        stopVehicleDiagnostics()
        // If the draft does not parse or the source cannot be built, the method returns with a
        // message before anything starts.
        val source = runCatching {
            val profile = VehicleProfileParser.parse(profileDraft.text)
            VehicleDataEntries.select(InstalledVehicleDataEntries.all { profile }, settings.vehicleData.sourceId)
                .create(VehicleDataSourceRequest(this, settings.vehicleData, diagnostic = true))
        }.getOrElse { return setVehicleProfileMessage("Diagnostics unavailable: ${it.message}") }
        source.start()
        // The loop belongs to the activity's lifecycle scope and is also cancelled by
        // [stopVehicleDiagnostics]; each read runs on the IO dispatcher.
        val job = lifecycleScope.launch {
            while (isActive) {
                profileDiagnostics = withContext(Dispatchers.IO) { source.diagnostics() }
                delay(1_000L)
            }
        }
        diagnostics = source to job
    }

    /**
     * When no diagnostics are running, this only clears the shown text.
     */
    fun stopVehicleDiagnostics() {
        diagnostics?.let { (source, job) ->
            job.cancel()
            source.close()
        }
        diagnostics = null
        profileDiagnostics = null
    }

    fun setVehicleProfileJson(json: String) {
        profileDraft = profileDraft.copy(text = json)
    }

    fun setVehicleProfileSource(source: String) {
        profileDraft = profileDraft.copy(source = source)
    }

    fun setVehicleProfileMessage(message: String?) {
        profileMessage = message
    }

    /**
     * Scales the base size of 480 by 270; for example, a scale of 1.5 gives 720 by 405. Does
     * nothing when no preview is shown.
     */
    fun layoutClusterWindow() {
        val view = clusterPreviewWindow ?: return
        view.layoutParams = view.layoutParams.apply {
            width = (CLUSTER_WIDTH * clusterWindowScale).toInt()
            height = (CLUSTER_HEIGHT * clusterWindowScale).toInt()
        }
    }

    /**
     * The position is stored even when there is no window, so the next preview opens there.
     */
    fun moveClusterWindow(x: Float, y: Float) {
        clusterWindowX = x
        clusterWindowY = y
        clusterPreviewWindow?.let {
            it.x = x
            it.y = y
        }
    }

    /**
     * Records the window size first, so the settings given to the controller already list it. Size
     * and safe area are measured once here, and the lambdas return these captured values for the
     * whole attempt.
     */
    private fun startSession(previousFailure: String?) {
        recordSize()
        val size = currentSize()
        val safe = currentSafeArea(size)
        // Each timeline change is posted as a revision bump, so the redraw happens on the main
        // thread.
        val next = HandshakeTimeline(previousFailure, onChange = { mainHandler.post { revision++ } })
        timeline = next
        status = ""
        // Only the captured size gets its safe area; any other size asked for is offered whole.
        // For example, asking for 1080 by 1920 while the window is 1920 by 1080 gives the
        // rectangle 0, 0, 1080, 1920.
        controller = CarPlayController(
            context = applicationContext,
            settings = settings,
            log = log,
            timeline = next,
            displaySize = { size },
            safeArea = { width, height -> if (width to height == size) safe else SafeAreaRect(0, 0, width, height) },
            onStatus = { text -> mainHandler.post { status = text } },
            onScreenStreamActive = { type, active -> mainHandler.post { clusterStream(type, active) } },
        ).also { it.start() }
    }

    /**
     * From API 30 the window's own bounds are used; on older versions the display metrics are
     * used.
     */
    private fun currentSize(): Pair<Int, Int> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds.let { it.width() to it.height() }
        } else {
            resources.displayMetrics.let { it.widthPixels to it.heightPixels }
        }

    /** The current size less its system bars and cutout; other sizes are offered whole. */
    private fun currentSafeArea(size: Pair<Int, Int>): SafeAreaRect {
        val (width, height) = size
        // Before the view is attached there are no insets, and the whole size is returned.
        val insets = window.decorView.rootWindowInsets ?: return SafeAreaRect(0, 0, width, height)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            return SafeAreaRect(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, width - insets.systemWindowInsetRight, height - insets.systemWindowInsetBottom)
        }
        // For example, a 1920 by 1080 window with an 80 pixel top bar and a 48 pixel bottom bar
        // gives the edges 0, 80, 1920, 1032.
        val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        return SafeAreaRect(bars.left, bars.top, width - bars.right, height - bars.bottom)
    }

    /** Remembers each size the activity takes, so later sessions offer a view area for each. */
    private fun recordSize() {
        val size = currentSize()
        // A size already listed is not added again, and at most four are kept with the oldest
        // dropped first; four saved sizes plus a new one leave the newest four. The list is saved
        // through [updateSettings].
        if (size !in settings.savedSizes) updateSettings { it.copy(savedSizes = (it.savedSizes + size).takeLast(4)) }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun clusterStream(type: Int, active: Boolean) {
        if (type != CLUSTER_SCREEN) return
        clusterPreviewWindow?.let { (it.parent as? FrameLayout)?.removeView(it) }
        clusterPreviewWindow = null
        if (!active) return
        val surface = SurfaceView(this)
        // The frame stays visible behind the surface while no picture has arrived.
        val view = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // The controller gets the surface when it is created and is told when that surface is
        // destroyed.
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                controller?.setSurface(CLUSTER_SCREEN, holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                controller?.clearSurface(CLUSTER_SCREEN, holder.surface)
            }
        })
        val scale = clusterScaleDetector()
        var last: Pair<Float, Float>? = null
        // Every event feeds the scale detector. A one-finger drag that is not a pinch moves the
        // window by the change in raw screen coordinates since the last event; these coordinates
        // do not shift as the view itself moves.
        view.setOnTouchListener { _, event ->
            scale.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> last = event.rawX to event.rawY
                MotionEvent.ACTION_MOVE -> if (!scale.isInProgress && event.pointerCount == 1) {
                    last?.let { (x, y) -> moveClusterWindow(clusterWindowX + event.rawX - x, clusterWindowY + event.rawY - y) }
                    last = event.rawX to event.rawY
                }
                // Lifting any finger clears the last point, so the next move starts a new drag
                // instead of jumping.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> last = null
            }
            // Consumes every touch on the window, so it does not reach the screen beneath.
            true
        }
        // Added at the base size; the next two calls apply the stored scale and position.
        addContentView(view, FrameLayout.LayoutParams(CLUSTER_WIDTH, CLUSTER_HEIGHT))
        clusterPreviewWindow = view
        layoutClusterWindow()
        moveClusterWindow(clusterWindowX, clusterWindowY)
    }

    private companion object {
        /**
         * The stream type that gets the preview window; other types are ignored.
         */
        const val CLUSTER_SCREEN = 111
        const val CLUSTER_WIDTH = 480
        const val CLUSTER_HEIGHT = 270
        /**
         * Only the permissions not yet granted are requested in [onCreate].
         */
        val RUNTIME_PERMISSIONS = listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.NEARBY_WIFI_DEVICES,
        )
    }
}
