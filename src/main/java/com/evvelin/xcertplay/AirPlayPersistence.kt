/*
 * Turns the user's settings into entries in one private shared preferences file and back again.
 * [save] writes every field under a flat key. [load] reads each key with a fallback taken from a
 * default [CarPlaySettings], so a key that was never written gives the default. The two methods
 * share their key names, so a key renamed in one must be renamed in the other. The vehicle profile
 * selection lives in the same file under its own key, and neither method touches it.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.SharedPreferences
import com.evvelin.xcertplay.airplay.AudioQualityLimit
import com.evvelin.xcertplay.airplay.AudioQualitySettings
import com.evvelin.xcertplay.orchestration.MfiTarget
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.vehicle.VehicleDataConfig
import com.evvelin.xcertplay.vehicle.VehicleDataFeature

/** Everything the user can set; read at the start of each session. */
data class CarPlaySettings(
    val wireless: Boolean = false,
    val hotspotMode: WirelessHotspotMode = WirelessHotspotMode.WIFI_P2P,
    val manualHotspotSsid: String = "",
    val manualHotspotPassphrase: String = "",
    val mfiTarget: MfiTarget = MfiTarget.AUTO,
    val debugLogs: Boolean = false,
    val hevc: Boolean = false,
    val hevcSoftwareDecoder: Boolean = false,
    val audioFocusEnabled: Boolean = true,
    val audioPacketCapture: Boolean = false,
    val advancedAudioChannelMapping: Boolean = false,
    val mediaMetrics: Boolean = false,
    val videoFrameLogs: Boolean = false,
    val locationReporting: Boolean = false,
    val audioQuality: AudioQualitySettings = AudioQualitySettings(),
    val vehicleData: VehicleDataConfig = VehicleDataConfig(),
    val webDisplay: CarPlayWebDisplayConfig = CarPlayWebDisplayConfig(),
    val webDisplayPort: Int = 8443,
    val airPlayPort: Int = 7000,
    val displayScaleTenths: Int = 10,
    /** Activity sizes seen before, so the phone is offered a view area for each orientation. */
    val savedSizes: List<Pair<Int, Int>> = emptyList(),
)

/** Stores [CarPlaySettings] and the vehicle profile selection in shared preferences. */
object AirPlayPersistence {
    /**
     * Builds the result field by field; on a new file or a missing key each field keeps its
     * default. The channel-mapping default comes from a resource flag rather than from the data
     * class default.
     */
    fun load(context: Context): CarPlaySettings {
        val p = prefs(context)
        val d = CarPlaySettings(
            advancedAudioChannelMapping = context.resources.getBoolean(R.bool.config_advanced_audio_channel_mapping),
        )
        // Reads one audio limit from the pair "<key>.rate" and "<key>.channels", the names [save]
        // writes as "audio.music.rate" and so on; each half falls back to the default on its own.
        fun limit(key: String, default: AudioQualityLimit) = AudioQualityLimit(
            p.getInt("$key.rate", default.sampleRate),
            p.getInt("$key.channels", default.channels),
        )
        val q = d.audioQuality
        // Only the enabled set of vehicle data features is stored; when it is present, names that
        // match no feature are dropped and the other config fields come from the default. Saved
        // sizes are read from text such as "1920x1080;1280x720"; a piece that does not split into
        // exactly two parts at 'x' is skipped, so a missing entry gives an empty list.
        return CarPlaySettings(
            wireless = p.getBoolean("wireless", d.wireless),
            hotspotMode = enumOr(p.getString("hotspotMode", null), d.hotspotMode),
            manualHotspotSsid = p.getString("manualHotspotSsid", d.manualHotspotSsid)!!,
            manualHotspotPassphrase = p.getString("manualHotspotPassphrase", d.manualHotspotPassphrase)!!,
            mfiTarget = enumOr(p.getString("mfiTarget", null), d.mfiTarget),
            debugLogs = p.getBoolean("debugLogs", d.debugLogs),
            hevc = p.getBoolean("hevc", d.hevc),
            hevcSoftwareDecoder = p.getBoolean("hevcSoftwareDecoder", d.hevcSoftwareDecoder),
            audioFocusEnabled = p.getBoolean("audioFocusEnabled", d.audioFocusEnabled),
            audioPacketCapture = p.getBoolean("audioPacketCapture", d.audioPacketCapture),
            advancedAudioChannelMapping = p.getBoolean("advancedAudioChannelMapping", d.advancedAudioChannelMapping),
            mediaMetrics = p.getBoolean("mediaMetrics", d.mediaMetrics),
            videoFrameLogs = p.getBoolean("videoFrameLogs", d.videoFrameLogs),
            locationReporting = p.getBoolean("locationReporting", d.locationReporting),
            audioQuality = AudioQualitySettings(
                opusEnabled = p.getBoolean("audio.opus", q.opusEnabled),
                music = limit("audio.music", q.music),
                assistant = limit("audio.assistant", q.assistant),
                navigation = limit("audio.navigation", q.navigation),
                phone = limit("audio.phone", q.phone),
                microphone = limit("audio.microphone", q.microphone),
            ),
            vehicleData = p.getStringSet("vehicleData.enabled", null)
                ?.let { names -> d.vehicleData.copy(enabled = VehicleDataFeature.entries.filter { it.name in names }.toSet()) }
                ?: d.vehicleData,
            webDisplay = CarPlayWebDisplayConfig(
                enabled = p.getBoolean("web.enabled", d.webDisplay.enabled),
                width = p.getInt("web.width", d.webDisplay.width),
                height = p.getInt("web.height", d.webDisplay.height),
                preview = p.getBoolean("web.preview", d.webDisplay.preview),
            ),
            webDisplayPort = p.getInt("web.port", d.webDisplayPort),
            airPlayPort = p.getInt("airPlayPort", d.airPlayPort),
            displayScaleTenths = p.getInt("displayScaleTenths", d.displayScaleTenths),
            savedSizes = p.getString("savedSizes", "")!!.split(';').mapNotNull { size ->
                size.split('x').takeIf { it.size == 2 }?.let { (w, h) -> w.toInt() to h.toInt() }
            },
        )
    }

    /**
     * Writes every field in one editor and applies it: the new values are visible to [load] at
     * once and reach the disk in the background. Enums are stored by name, and audio limits as the
     * same rate and channel pairs that [load] reads.
     */
    fun save(context: Context, settings: CarPlaySettings) {
        val q = settings.audioQuality
        prefs(context).edit().apply {
            putBoolean("wireless", settings.wireless)
            putString("hotspotMode", settings.hotspotMode.name)
            putString("manualHotspotSsid", settings.manualHotspotSsid)
            putString("manualHotspotPassphrase", settings.manualHotspotPassphrase)
            putString("mfiTarget", settings.mfiTarget.name)
            putBoolean("debugLogs", settings.debugLogs)
            putBoolean("hevc", settings.hevc)
            putBoolean("hevcSoftwareDecoder", settings.hevcSoftwareDecoder)
            putBoolean("audioFocusEnabled", settings.audioFocusEnabled)
            putBoolean("audioPacketCapture", settings.audioPacketCapture)
            putBoolean("advancedAudioChannelMapping", settings.advancedAudioChannelMapping)
            putBoolean("mediaMetrics", settings.mediaMetrics)
            putBoolean("videoFrameLogs", settings.videoFrameLogs)
            putBoolean("locationReporting", settings.locationReporting)
            putBoolean("audio.opus", q.opusEnabled)
            // The five limits share one key pattern; for example, the phone limit becomes
            // "audio.phone.rate" and "audio.phone.channels".
            listOf("music" to q.music, "assistant" to q.assistant, "navigation" to q.navigation, "phone" to q.phone, "microphone" to q.microphone)
                .forEach { (key, limit) ->
                    putInt("audio.$key.rate", limit.sampleRate)
                    putInt("audio.$key.channels", limit.channels)
                }
            // Only the enabled features are kept, by name; the rest of the vehicle data config is
            // not written.
            putStringSet("vehicleData.enabled", settings.vehicleData.enabled.map { it.name }.toSet())
            putBoolean("web.enabled", settings.webDisplay.enabled)
            putInt("web.width", settings.webDisplay.width)
            putInt("web.height", settings.webDisplay.height)
            putBoolean("web.preview", settings.webDisplay.preview)
            putInt("web.port", settings.webDisplayPort)
            putInt("airPlayPort", settings.airPlayPort)
            putInt("displayScaleTenths", settings.displayScaleTenths)
            // Sizes are written as "WxH" joined with ';', so [(1920,1080), (1280,720)] becomes
            // "1920x1080;1280x720".
            putString("savedSizes", settings.savedSizes.joinToString(";") { (w, h) -> "${w}x$h" })
        }.apply()
    }

    /**
     * Null until a selection has been saved; it is kept apart from [CarPlaySettings], so [save]
     * and [load] leave it alone.
     */
    fun loadVehicleProfileSelection(context: Context): String? = prefs(context).getString("vehicleProfile", null)

    fun saveVehicleProfileSelection(context: Context, selection: String) {
        prefs(context).edit().putString("vehicleProfile", selection).apply()
    }

    /**
     * Settings and the profile selection both use this one app-private file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("carplay", Context.MODE_PRIVATE)

    /**
     * Matches the stored name exactly against the constants of T; null, or a name that no constant
     * has, gives the default.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: default
}
