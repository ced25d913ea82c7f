/*
 * Shows the result of an audio capability probe and lets the user edit the audio-quality settings.
 * The probe runs once on first composition through the host and can be run again with force; its
 * Result sits in remembered state next to a probing flag. Each edit goes through
 * host.updateSettings as a copy of the current settings. The private limit and with helpers read
 * and replace the AudioQualitySettings field that belongs to a Route.
 */
package com.evvelin.xcertplay.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlaySettings
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioQualityLimit
import com.evvelin.xcertplay.airplay.AudioQualityProfiles
import com.evvelin.xcertplay.airplay.AudioQualityProfiles.Route
import com.evvelin.xcertplay.airplay.AudioQualitySettings
import com.evvelin.xcertplay.launchAudioQualityProbe
import com.evvelin.xcertplay.media.AudioQualityCapabilities
import com.evvelin.xcertplay.ui.i18n.tr

/**
 * What this host can decode and play (the capability probe) and the per-route limits the next
 * session offers the phone.
 */
@Composable
fun AudioQualityScreen(host: CarPlayHostActivity, settings: CarPlaySettings) {
    // outcome stays null until the first probe finishes; after that, a failed Result holds the
    // thrown exception and a successful one holds the capabilities.
    var outcome by remember { mutableStateOf<Result<AudioQualityCapabilities.Result>?>(null) }
    var probing by remember { mutableStateOf(false) }
    // probe sets probing before it launches and clears it only in the callback, so the status
    // shows running until a result arrives, and each new outcome replaces the last one.
    fun probe(force: Boolean) {
        probing = true
        host.launchAudioQualityProbe(force) {
            outcome = it
            probing = false
        }
    }
    // Keyed on Unit, the effect runs once each time the screen enters composition and passes force
    // = false; the retry row passes true.
    LaunchedEffect(Unit) { probe(force = false) }

    SettingsPage(tr("audio.title"), onBack = { host.screen = CarPlayHostActivity.Screen.SETTINGS }) {
        SettingsGroup(tr("audio.group.probe")) {
            val result = outcome?.getOrNull()
            // A thrown exception gives its message, or its class's simple name when the message is
            // null; only when the probe did not throw does the result's own failure field count.
            val failure = outcome?.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName } ?: result?.failure
            // Order decides what shows: a running probe hides any earlier outcome, and a failure
            // hides the rates even when a result is present.
            when {
                probing -> row { ValueRow(tr("audio.probe.status"), tr("audio.probe.running")) }
                failure != null -> row { ValueRow(tr("audio.probe.status"), tr("audio.probe.failed", "reason" to failure)) }
                result != null -> {
                    // Two rows per codec, mono then stereo, with underscores in the codec name
                    // shown as hyphens, so a name A_B reads A-B.
                    for (codec in AudioCodecKind.entries) for (channels in 1..2) {
                        row { ValueRow("${codec.name.replace('_', '-')} ${channelsText(channels)}", ratesText(result.rates(codec, channels))) }
                    }
                    row { ValueRow(tr("audio.probe.eld_microphone"), ratesText(result.eldMicrophoneRates)) }
                    // Frame counts are sorted and joined with commas; an empty set shows the none
                    // text.
                    row { ValueRow(tr("audio.probe.eld_frames"), result.eldFramesPerPacket.sorted().joinToString().ifEmpty { tr("audio.none") }) }
                    row { ValueRow(tr("audio.probe.native_rates"), ratesText(result.nativeOutputRates.sorted())) }
                }
            }
            // The retry row stays visible in every state, including while a probe is running.
            row { ActionRow(tr("audio.probe.again"), tr("audio.probe.again.action"), { probe(force = true) }) }
        }
        SettingsGroup(tr("audio.group.codecs")) {
            row {
                SwitchRow(tr("audio.opus"), settings.audioQuality.opusEnabled) { opus ->
                    host.updateSettings { it.copy(audioQuality = it.audioQuality.copy(opusEnabled = opus)) }
                }
            }
        }
        // One group per route, each with a rate choice and a channel choice. The change lambdas
        // read the limit again from the latest settings, it, rather than using the captured limit,
        // so a change made to the other field since this composition is kept.
        for (route in Route.entries) {
            val limit = settings.audioQuality.limit(route)
            SettingsGroup(tr("audio.route.${route.name.lowercase()}")) {
                row {
                    // The rate options are AudioQualityProfiles.persistentRates for this route,
                    // shown as the number followed by Hz.
                    ChoiceRow(tr("audio.sample_rate"), AudioQualityProfiles.persistentRates(route), limit.sampleRate, { "$it Hz" }) { rate ->
                        host.updateSettings { it.copy(audioQuality = it.audioQuality.with(route, it.audioQuality.limit(route).copy(sampleRate = rate))) }
                    }
                }
                row {
                    ChoiceRow(tr("audio.channels"), AudioQualityProfiles.persistentChannels(route), limit.channels, ::channelsText) { channels ->
                        host.updateSettings { it.copy(audioQuality = it.audioQuality.with(route, it.audioQuality.limit(route).copy(channels = channels))) }
                    }
                }
            }
        }
    }
}

/**
 * Any value other than 1 is labelled stereo.
 */
private fun channelsText(channels: Int): String = if (channels == 1) tr("audio.mono") else tr("audio.stereo")

/**
 * Rates keep the order the caller gives; an empty list shows the none text.
 */
private fun ratesText(rates: List<Int>): String = rates.joinToString { "$it Hz" }.ifEmpty { tr("audio.none") }

/**
 * Each when is exhaustive over Route, so a new route fails to compile until both this helper and
 * with map it to a field.
 */
private fun AudioQualitySettings.limit(route: Route): AudioQualityLimit = when (route) {
    Route.MUSIC -> music
    Route.ASSISTANT -> assistant
    Route.NAVIGATION -> navigation
    Route.PHONE -> phone
    Route.MICROPHONE -> microphone
}

/**
 * This must match limit route for route, or an edit would be written to a different field from the
 * one that was displayed.
 */
private fun AudioQualitySettings.with(route: Route, limit: AudioQualityLimit): AudioQualitySettings = when (route) {
    Route.MUSIC -> copy(music = limit)
    Route.ASSISTANT -> copy(assistant = limit)
    Route.NAVIGATION -> copy(navigation = limit)
    Route.PHONE -> copy(phone = limit)
    Route.MICROPHONE -> copy(microphone = limit)
}
