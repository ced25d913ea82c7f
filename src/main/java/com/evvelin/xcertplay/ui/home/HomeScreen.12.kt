package com.evvelin.xcertplay.ui.home

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip

import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ScreenLogLine
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.components.GlyphState
import com.evvelin.xcertplay.ui.components.LogLevel
import com.evvelin.xcertplay.ui.components.LogLine
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.i18n.trOr
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Space

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun StreamingLogOverlay(
    lines: List<ScreenLogLine>,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Only the newest 14 lines are shown, and an empty list draws no panel at all.
    val visibleLines = lines.takeLast(14)
    if (visibleLines.isEmpty()) return
    // The outer padding sits before the clip so the margin stays unpainted, while the inner
    // padding sits after the background so the text keeps clear of the rounded edges.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(Space.S3)
            .clip(RoundedCornerShape(Radius.md))
            .background(colors.surfaceContainerLowest.copy(alpha = 0.86f))
            .padding(vertical = Space.S2),
    ) {
        visibleLines.forEach { screenLine ->
            LogLine(formatTime(screenLine.timestampMillis), levelOf(screenLine.text), screenLine.text)
        }
    }
}

// While a failure is set, the failed phase wins; otherwise an inactive latest phase
// gives way to the last active one.
private fun currentPhase(model: HandshakeTimeline): HandshakeTimeline.Phase? {
    val latest = model.latestGroup?.phase
    if (model.failure != null) {
        return model.phases.firstOrNull { it.state == HandshakeTimeline.State.FAILED } ?: latest
    }
    if (latest?.state != HandshakeTimeline.State.ACTIVE) {
        return model.phases.lastOrNull { it.state == HandshakeTimeline.State.ACTIVE } ?: latest
    }
    return latest
}

/**
 * The key comes from the lowercased enum name, e.g. USB_DATA gives "phase.usb_data.title", and
 * phase.title is passed as the fallback.
 */
private fun phaseTitle(phase: HandshakeTimeline.Phase): String =
    trOr("phase.${phase.kind.name.lowercase()}.title", phase.title)

private fun phaseShortLabel(kind: HandshakeTimeline.PhaseKind, fallback: String): String =
    trOr("phase.${kind.name.lowercase()}.label", fallback)

private fun glyphOf(state: HandshakeTimeline.State): GlyphState = when (state) {
    HandshakeTimeline.State.DONE -> GlyphState.DONE
    HandshakeTimeline.State.ACTIVE -> GlyphState.ACTIVE
    HandshakeTimeline.State.FAILED -> GlyphState.FAILED
    HandshakeTimeline.State.SKIPPED -> GlyphState.SKIPPED
    HandshakeTimeline.State.IDLE -> GlyphState.IDLE
}

private fun directionLabel(direction: HandshakeTimeline.Direction): String = when (direction) {
    HandshakeTimeline.Direction.ACCESSORY_TO_PHONE -> tr("home.log.to_phone")
    HandshakeTimeline.Direction.PHONE_TO_ACCESSORY -> tr("home.log.from_phone")
    HandshakeTimeline.Direction.LOCAL -> tr("home.log.local")
}

/**
 * This when has no else, so a new PhaseKind will not compile until it is given an icon.
 */
@DrawableRes
private fun phaseIcon(kind: HandshakeTimeline.PhaseKind): Int = when (kind) {
    HandshakeTimeline.PhaseKind.MFI -> R.drawable.ic_ms_verified_user
    HandshakeTimeline.PhaseKind.HOTSPOT -> R.drawable.ic_ms_wifi
    HandshakeTimeline.PhaseKind.ADVERTISE -> R.drawable.ic_ms_cell_tower
    HandshakeTimeline.PhaseKind.BLUETOOTH -> R.drawable.ic_ms_bluetooth
    HandshakeTimeline.PhaseKind.USB -> R.drawable.ic_ms_usb
    HandshakeTimeline.PhaseKind.USB_DATA -> R.drawable.ic_ms_layers
    HandshakeTimeline.PhaseKind.LOCKDOWN -> R.drawable.ic_ms_lock
    HandshakeTimeline.PhaseKind.NETWORK -> R.drawable.ic_ms_lan
    HandshakeTimeline.PhaseKind.IAP2 -> R.drawable.ic_ms_link
    HandshakeTimeline.PhaseKind.PAIR -> R.drawable.ic_ms_key
    HandshakeTimeline.PhaseKind.SESSION -> R.drawable.ic_ms_airplay
    HandshakeTimeline.PhaseKind.STREAMS -> R.drawable.ic_ms_play_circle
    HandshakeTimeline.PhaseKind.HANDOFF -> R.drawable.ic_ms_sync_alt
}

@DrawableRes
private fun linkIcon(kind: HandshakeTimeline.LinkKind): Int = when (kind) {
    HandshakeTimeline.LinkKind.WIFI -> R.drawable.ic_ms_wifi
    HandshakeTimeline.LinkKind.RFCOMM -> R.drawable.ic_ms_bluetooth
    HandshakeTimeline.LinkKind.USB -> R.drawable.ic_ms_usb
    HandshakeTimeline.LinkKind.NCM -> R.drawable.ic_ms_lan
    HandshakeTimeline.LinkKind.AIRPLAY -> R.drawable.ic_ms_airplay
    HandshakeTimeline.LinkKind.TUNNEL -> R.drawable.ic_ms_sync_alt
}

/**
 * Tags must match exactly, including case; any other tag or null gets no icon.
 */
@DrawableRes
private fun tagIcon(tag: String?): Int? = when (tag) {
    "Bluetooth" -> R.drawable.ic_ms_bluetooth
    "TCP 7000" -> R.drawable.ic_ms_wifi
    "USB network" -> R.drawable.ic_ms_lan
    "Tunnel" -> R.drawable.ic_ms_sync_alt
    "CarKit" -> R.drawable.ic_ms_usb
    "Encrypted" -> R.drawable.ic_ms_lock
    else -> null
}

/**
 * Below one second this gives whole milliseconds, with negative values clamped to "0 ms". From
 * 1000 up it gives one decimal of seconds, e.g. 1530 gives "1.5 s". Locale.US keeps the decimal
 * point a dot.
 */
private fun duration(millis: Long): String =
    if (millis < 1000L) "${millis.coerceAtLeast(0L)} ms" else String.format(Locale.US, "%.1f s", millis / 1000.0)

/**
 * Formats in the device's default time zone, e.g. "14:03:07.250".
 */
private fun formatTime(timestampMillis: Long): String = timeFormat.get()!!.format(Date(timestampMillis))

/**
 * SimpleDateFormat keeps mutable state, so each thread gets its own instance; initialValue never
 * yields null, which keeps the get() call non-null.
 */
private val timeFormat = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
}

/**
 * Classify a log line by keywords in its lowercased text. Errors → ERROR;
 * warn/denied → WARN; ready/granted → OK; trace/airplay/iap2 → DEBUG; default INFO.
 */
internal fun levelOf(message: String): LogLevel {
    // Lowercasing makes every keyword match case-insensitive, so "Error" and "ERROR" both count.
    val prefix = message.lowercase()
    return when {
        // Branch order sets precedence: "retrying after timeout" is ERROR, not WARN, and "iap2
        // session established" is OK, not DEBUG, because earlier branches are tested first.
        prefix.startsWith("error") ||
            prefix.contains("failed") || prefix.contains("failure") ||
            prefix.contains("error") || prefix.contains("exception") ||
            prefix.contains("timeout") -> LogLevel.ERROR

        prefix.contains("denied") ||
            prefix.contains("unavailable") ||
            prefix.contains("retrying") ||
            prefix.contains("warn") ||
            prefix.contains("stale") ||
            prefix.contains("reconnecting") -> LogLevel.WARN

        prefix.contains("granted") ||
            prefix.contains("ready") ||
            prefix.contains("active") ||
            prefix.contains("complete") ||
            prefix.contains("saved") ||
            prefix.contains("established") -> LogLevel.OK

        prefix.startsWith("trace") ||
            prefix.startsWith("iap2 ") ||
            prefix.startsWith("airplay rx") ||
            prefix.startsWith("airplay tx") -> LogLevel.DEBUG

        else -> LogLevel.INFO
    }
}

/**
 * A disabled element is drawn at 38% opacity rather than hidden.
 */
private fun Modifier.dimmed(enabled: Boolean): Modifier = if (enabled) this else alpha(0.38f)
