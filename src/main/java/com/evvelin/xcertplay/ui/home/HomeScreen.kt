package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ScreenLogLine
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.components.LvIconButton
import com.evvelin.xcertplay.ui.components.SmallTopBar
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Space
import java.text.SimpleDateFormat
import java.util.Locale

// Duration of the auto-follow slide, in milliseconds.
private const val FOLLOW_SLIDE_MILLIS = 180

// Maximum number of log lines shown in the overlay.
private const val MAX_OVERLAY_LINES = 14

// Peak scale of the pulse animation relative to 1.0.
private const val PULSE_PEAK = 1.06f

// Drawable icons used on the home screen.
private val HOME_SCREEN_ICONS = intArrayOf(
    R.drawable.ic_ms_airplay,
    R.drawable.ic_ms_arrow_back,
    R.drawable.ic_ms_arrow_forward,
    R.drawable.ic_ms_bluetooth,
    R.drawable.ic_ms_cancel_fill,
    R.drawable.ic_ms_cell_tower,
    R.drawable.ic_ms_check,
    R.drawable.ic_ms_check_circle_fill,
    R.drawable.ic_ms_close,
    R.drawable.ic_ms_error_fill,
    R.drawable.ic_ms_expand_more,
    R.drawable.ic_ms_fiber_manual_record,
    R.drawable.ic_ms_hourglass_empty,
    R.drawable.ic_ms_key,
    R.drawable.ic_ms_lan,
    R.drawable.ic_ms_layers,
    R.drawable.ic_ms_link,
    R.drawable.ic_ms_lock,
    R.drawable.ic_ms_play_circle,
    R.drawable.ic_ms_receipt_long,
    R.drawable.ic_ms_replay,
    R.drawable.ic_ms_settings,
    R.drawable.ic_ms_sync_alt,
    R.drawable.ic_ms_usb,
    R.drawable.ic_ms_verified_user,
    R.drawable.ic_ms_wifi,
)

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.US keeps the
 * digits ASCII on any device, e.g. "14:03:27.045".
 */
private val timeFormat: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
}

/**
 * Home screen: a small top bar with a settings button above a stage that
 * fills the remaining space. Only the window's safe-drawing insets are
 * consumed.
 */
@Composable
fun HomeScreen(
    timeline: HandshakeTimeline?,
    revision: Int,
    status: String,
    wireless: Boolean,
    debugLogs: Boolean,
    logLines: List<ScreenLogLine>,
    onOpenSettings: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        SmallTopBar(title = tr("app.name")) {
            LvIconButton(
                icon = R.drawable.ic_ms_settings,
                contentDescription = tr("home.open_settings"),
                onClick = onOpenSettings,
                containerColor = colors.secondaryContainer,
                contentColor = colors.onSecondaryContainer,
            )
        }

        // The stage: the full remaining height — never a window fraction.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = Space.marginCompact,
                    end = Space.marginCompact,
                    bottom = Space.marginCompact,
                ),
        ) {
            // These arguments are positional, and their order differs from HomeScreen's
            // parameters, so keep them in homeContent's signature order.
            homeContent(timeline, revision, debugLogs, logLines, status, wireless, onRetry)
        }
    }
}

/**
 * This is a BoxWithConstraintsScope extension so it can read maxWidth and maxHeight. A square
 * stage counts as landscape.
 */
@Composable
private fun BoxWithConstraintsScope.homeContent(
    timeline: HandshakeTimeline?,
    revision: Int,
    debugLogs: Boolean,
    logLines: List<ScreenLogLine>,
    status: String,
    wireless: Boolean,
    onRetry: (() -> Unit)?,
) {
    // Logs appear only once video has started. Before that, debugLogs has no effect and the status
    // view fills the stage.
    val showVideo = timeline?.videoStart != null
    val showLogs = showVideo && debugLogs
    // The null test is needed even though showVideo already implies a timeline, because it
    // smart-casts timeline to non-null in the else branch.
    if (timeline == null || !showVideo) {
        status(timeline, status, wireless, Modifier.fillMaxSize())
    } else {
        // Float division, so 1920 by 1080 gives about 1.78 instead of an integer 1. A zero height
        // gives Infinity or NaN rather than throwing.
        val videoRatio = timeline.streamWidth.toFloat() / timeline.streamHeight.toFloat()
        val gap = Space.marginCompact
        if (!showLogs) {
            Column(modifier = Modifier.fillMaxSize()) {
                video(timeline, revision, videoRatio, Modifier.fillMaxWidth())
            }
        } else if (maxWidth >= maxHeight) {
            // Landscape: fixed 40/60 halves side by side; the log card fills
            // its column's full available height, always bottom-anchored.
            Row(modifier = Modifier.fillMaxSize()) {
                // The weights split only the width left after the spacer. For 1000dp with a 16dp
                // gap, that gives about 394dp and 590dp.
                Column(
                    modifier = Modifier.weight(0.4f).fillMaxSize(),
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    feed(logLines, mono = false, Modifier.fillMaxWidth())
                }
                Spacer(Modifier.width(gap))
                Column(
                    modifier = Modifier.weight(0.6f).fillMaxSize(),
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    video(timeline, revision, videoRatio, Modifier.fillMaxWidth())
                }
            }
        } else {
            // Portrait: a top-anchored column where the video sizes to the
            // screen width at its stream ratio and the log takes the whole
            // remaining height.
            Column(modifier = Modifier.fillMaxSize()) {
                video(timeline, revision, videoRatio, Modifier.fillMaxWidth())
                // Weight makes this box measure after the unweighted video, so it gets exactly the
                // height left below it.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    feed(logLines, mono = false, Modifier.fillMaxSize())
                }
            }
        }
    }
}
