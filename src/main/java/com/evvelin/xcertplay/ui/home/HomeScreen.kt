/*
 * Draws the app's home screen from a HandshakeTimeline: a progress card with phase nodes and link
 * pills while the handshake runs, then a video surface once the timeline reports a video start,
 * with an optional log panel beside or below it. The first HomeScreen overload wraps a top bar
 * around homeContent, which picks the status card, video alone, or a video/log split from the
 * stage's constraints. The second overload pairs a card with LogPanel, which switches between a
 * grouped exchange list and a timestamped debug list. Both lists use FollowLatest to keep the
 * newest entries in view unless the user has scrolled away. Touches on the video are turned into
 * two normalized contact slots and sent from one background thread; the surface itself is handed
 * to the session's controller.
 */
package com.evvelin.xcertplay.ui.home

import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ScreenLogLine
import com.evvelin.xcertplay.ScreenLogSnapshot
import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.ui.components.FlowGlyph
import com.evvelin.xcertplay.ui.components.GlyphState
import com.evvelin.xcertplay.ui.components.LinearMeter
import com.evvelin.xcertplay.ui.components.LogLevel
import com.evvelin.xcertplay.ui.components.LogLine
import com.evvelin.xcertplay.ui.components.LoopLayer
import com.evvelin.xcertplay.ui.components.LvChip
import com.evvelin.xcertplay.ui.components.LvIcon
import com.evvelin.xcertplay.ui.components.LvIconButton
import com.evvelin.xcertplay.ui.components.PillKind
import com.evvelin.xcertplay.ui.components.RenderThreadLoop
import com.evvelin.xcertplay.ui.components.SmallTopBar
import com.evvelin.xcertplay.ui.components.StateGlyph
import com.evvelin.xcertplay.ui.components.StatusPill
import com.evvelin.xcertplay.ui.components.tabular
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.i18n.trOr
import com.evvelin.xcertplay.ui.theme.Crimson500
import com.evvelin.xcertplay.ui.theme.Lavender
import com.evvelin.xcertplay.ui.theme.LavenderCode
import com.evvelin.xcertplay.ui.theme.Mint400
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Size
import com.evvelin.xcertplay.ui.theme.Space
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

// Duration of the auto-follow slide, in milliseconds.
private const val FOLLOW_SLIDE_MILLIS = 180

// Maximum number of log lines shown in the overlay.
private const val MAX_OVERLAY_LINES = 14

// Peak scale of the pulse animation relative to 1.0.
private const val PULSE_PEAK = 1.06f

// Drawable icons used on the home screen.
internal val HOME_SCREEN_ICONS = intArrayOf(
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
    // The background is applied before the safe-drawing padding, so the surface colour also fills
    // the area behind the system bars while the content stays inside the insets.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The trailing lambda is the top bar's action slot; the settings button uses the secondary
        // container colours and only calls onOpenSettings.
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
            // homeContent is an extension on BoxWithConstraintsScope, so it can read this stage's
            // maxWidth and maxHeight (already reduced by the padding above) to choose a layout.
            homeContent(timeline, revision, debugLogs, logLines, status, wireless, onRetry)
        }
    }
}

/**
 * Picks one of four layouts: the status card before video, the video alone, a side-by-side split,
 * or a stacked split. The split is used only when video is showing and debugLogs is on.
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
    // Video counts as showing as soon as the timeline has a videoStart, whatever its value; the
    // log pane can appear only together with the video.
    val showVideo = timeline?.videoStart != null
    val showLogs = showVideo && debugLogs
    // Because timeline is tested for null here, it is smart-cast to non-null in the else branch
    // below.
    if (timeline == null || !showVideo) {
        status(timeline, status, wireless, Modifier.fillMaxSize(), onRetry)
    } else {
        // The aspect ratio is width over height, for example 1920 × 1080 gives about 1.78. A zero
        // height gives Infinity, or NaN when both are zero; video() then skips aspectRatio.
        val videoRatio = timeline.streamWidth.toFloat() / timeline.streamHeight.toFloat()
        val gap = Space.marginCompact
        // Without logs the video spans the full width, and its height comes from the ratio.
        if (!showLogs) {
            Column(modifier = Modifier.fillMaxSize()) {
                video(timeline, revision, videoRatio, Modifier.fillMaxWidth())
            }
        } else if (maxWidth >= maxHeight) {
            // Landscape: fixed 40/60 halves side by side; the log card fills
            // its column's full available height, always bottom-anchored.
            Row(modifier = Modifier.fillMaxSize()) {
                // A square stage also takes this branch, since the test is maxWidth >= maxHeight.
                // The weights split the width left after the spacer; with a 1000dp stage and a
                // 16dp gap the columns are 393.6dp and 590.4dp.
                Column(
                    modifier = Modifier.weight(0.4f).fillMaxSize(),
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    // mono = false, so feed gives the list the bodySmall style instead of the code
                    // face.
                    feed(logLines, mono = false, Modifier.fillMaxWidth())
                }
                // The spacer has a fixed width and is measured before the weighted columns, which
                // share what remains.
                Spacer(Modifier.width(gap))
                Column(
                    modifier = Modifier.weight(0.6f).fillMaxSize(),
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    // Arrangement.Bottom pins the video to the bottom of its column, in line with
                    // the bottom-anchored log card.
                    video(timeline, revision, videoRatio, Modifier.fillMaxWidth())
                }
            }
        } else {
            // Portrait: a top-anchored column where the video sizes to the
            // screen width at its stream ratio and the log takes the whole
            // remaining height.
            Column(modifier = Modifier.fillMaxSize()) {
                // The video is measured first at full width, so its height is width ÷ ratio.
                video(timeline, revision, videoRatio, Modifier.fillMaxWidth())
                // The weighted box gets whatever height the video leaves in the column, and the
                // log fills that box.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    feed(logLines, mono = false, Modifier.fillMaxSize())
                }
            }
        }
    }
}

/**
 * The status view before video: the hero card with its phase track and link pills,
 * scrolled when the stage is shorter than the card. Retry is offered only after a failure.
 */
@Composable
private fun status(
    timeline: HandshakeTimeline?,
    status: String,
    wireless: Boolean,
    modifier: Modifier,
    onRetry: (() -> Unit)?,
) {
    // The failure object, if any, decides both the retry offer and the card's failed state.
    val failure = timeline?.failure
    // A null timeline or a completedAtMillis of 0 both mean not connected; any positive time means
    // connected.
    val connected = (timeline?.completedAtMillis ?: 0L) > 0L
    // The failure, else the connected note, else what the active phase waits for, else the status.
    val subtitle = timeline?.failureSummary()
        ?: if (connected) tr("home.connected_detail") else timeline?.currentAwaiting()?.second?.text ?: status
    // verticalScroll measures the card with unbounded height, so a card taller than the stage
    // scrolls instead of being clipped. The scroll position is remembered while this view stays
    // composed.
    Box(modifier.verticalScroll(rememberScrollState())) {
        // phase is the index of currentPhase in timeline.phases. It is -1 when the timeline is
        // null or that phase is not found, and -1 when there is no current phase. onRetry is kept
        // only while a failure is set, so the retry button never shows otherwise.
        HeroCard(
            timeline = timeline,
            phase = timeline?.let { it.phases.indexOf(currentPhase(it)) } ?: -1,
            failure = failure,
            connected = connected,
            wireless = wireless,
            subtitle = subtitle,
            onRetry = onRetry?.takeIf { failure != null },
        )
    }
}

/**
 * The phone's main screen (stream type 110) on a SurfaceView at the stream's aspect ratio; the
 * view's touches go back to the phone.
 */
@Composable
private fun video(timeline: HandshakeTimeline, revision: Int, ratio: Float, modifier: Modifier) {
    // The factory runs once per AndroidView instance. Each SurfaceView gets the shared surface
    // callback and its own touch listener.
    AndroidView(
        factory = { context ->
            SurfaceView(context).apply {
                // MainScreenSurface is a single object, so every SurfaceView created here reports
                // to the same callback.
                holder.addCallback(MainScreenSurface)
                // A new MainScreenTouch per view keeps that view's two contact slots separate from
                // any other view.
                setOnTouchListener(MainScreenTouch())
            }
        },
        // A size not yet known (ratio NaN or infinite) leaves the height to the view.
        modifier = (if (ratio.isFinite() && ratio > 0f) modifier.aspectRatio(ratio) else modifier).background(Color.Black),
    )
}

/** Gives the view's surface to the live session for the main screen stream, and takes it back. */
private object MainScreenSurface : SurfaceHolder.Callback {
    /**
     * Hands the new Surface to the current session's controller under the MAIN_SCREEN key. When
     * snapshot() or its controller is null the call is skipped, and nothing here retries it later.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        CarPlayBackgroundSession.snapshot()?.controller?.setSurface(CarPlayController.MAIN_SCREEN, holder.surface)
    }

    /**
     * Size and format changes are ignored; the controller keeps the Surface it was given in
     * surfaceCreated.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    /**
     * Passes the same holder.surface that surfaceCreated handed over. If no session is live at
     * this point the call is skipped.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        CarPlayBackgroundSession.snapshot()?.controller?.clearSurface(CarPlayController.MAIN_SCREEN, holder.surface)
    }
}

/**
 * Sends both contact slots (pointer ids 0 and 1) on every touch event, x and y as fractions of the
 * view. A lifted or absent pointer keeps its last position, not pressed.
 */
private class MainScreenTouch : View.OnTouchListener {
    /**
     * Two slots, indexed by pointer id 0 and 1. Each starts unpressed at (0, 0), and pointers with
     * higher ids are never reported.
     */
    private val contacts = MutableList(2) { AirPlayContact(it, 0.0, 0.0, false) }

    /**
     * Rebuilds both slots from the event, then queues a copy of them for sending. Each event
     * produces exactly one report.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // On an UP or POINTER_UP, the lifting pointer is still present in the event. Its id is
        // stored here so its slot can be reported at its final position with pressed = false. In
        // every other case the value is -1, which matches no slot. For example, if finger 1 lifts
        // while finger 0 holds, slot 1 goes unpressed and slot 0 stays pressed.
        val lifted = when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> event.getPointerId(event.actionIndex)
            else -> -1
        }
        // A cancelled gesture marks every contact in the event as not pressed, while keeping their
        // positions.
        val cancelled = event.actionMasked == MotionEvent.ACTION_CANCEL
        for (id in contacts.indices) {
            // findPointerIndex returns -1 when this pointer id is not part of the event.
            val index = event.findPointerIndex(id)
            // An absent pointer keeps the coordinates it last had and is only marked as released.
            contacts[id] = if (index < 0) {
                contacts[id].copy(pressed = false)
            } else {
                // The coordinates are divided by the view's size. A point at (540, 960) on a 1080
                // × 1920 view gives (0.5, 0.5). A held finger dragged past the edge can give
                // values outside 0..1.
                AirPlayContact(
                    id,
                    event.getX(index).toDouble() / view.width,
                    event.getY(index).toDouble() / view.height,
                    pressed = !cancelled && id != lifted,
                )
            }
        }
        // toList copies the slot list, because the executor runs later while the next touch event
        // may already be replacing entries in contacts.
        val report = contacts.toList()
        // Sending writes to the phone's socket, which the main thread must not do.
        sender.execute { CarPlayBackgroundSession.snapshot()?.controller?.sendTouch(report) }
        // Returning true consumes the DOWN, which is what makes the view go on receiving the MOVE
        // and UP events of the same gesture.
        return true
    }

    /**
     * One executor is shared by every listener. Its single thread sends reports strictly in the
     * order they were queued.
     */
    private companion object {
        /**
         * The thread is a daemon, so an idle sender thread does not keep the process alive; it is
         * named so it can be identified in thread dumps.
         */
        val sender: Executor = Executors.newSingleThreadExecutor { Thread(it, "carplay-touch").apply { isDaemon = true } }
    }
}

/** The debug log list; [mono] sets the messages in the code face. */
@Composable
private fun feed(lines: List<ScreenLogLine>, mono: Boolean, modifier: Modifier) {
    // ProvideTextStyle sets the local text style for the list's content. Text that reads the local
    // style picks up either the code face or bodySmall.
    ProvideTextStyle(if (mono) LavenderCode.medium else MaterialTheme.typography.bodySmall) {
        DebugLogList(lines, modifier)
    }
}

/**
 * A card-and-log layout with no video. It takes the log as a ScreenLogSnapshot, a nullable status,
 * and a retry callback that is always present, and it arranges HeroCard and LogPanel side by side
 * or stacked depending on the window's shape.
 */
@Composable
fun HomeScreen(
    timeline: HandshakeTimeline?,
    revision: Int,
    debugLogs: Boolean,
    /** Frontend-console lines shown in the log panel. */
    screenLog: ScreenLogSnapshot,
    /** Current step message, used as the card's fallback detail line. */
    status: String?,
    /** Passed to the hero card as its wireless flag. */
    wireless: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the snapshot's lines are used below; both LogPanel calls receive this same list.
    val list = screenLog.lines
    // The padding comes after fillMaxSize, so maxWidth and maxHeight inside are the padded size
    // that the layout choice is made from.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(Space.s4)
    ) {
        //  • Wide windows (width > 1.2 × height): side-by-side — primary card on the
        //    left, debug log panel filling the rest. Both fill the height.
        //  • Narrow windows: stack them vertically in a centered column; the card
        //    takes its intrinsic height and the log gets the remaining space.
        if (maxWidth > maxHeight * 1.2f) {
            // Example of the width test and slot width: a 1000 × 700dp window is wide, since 1000
            // > 840, and its card slot is 400dp. At 1400dp wide, 560 is clamped to 440dp. An 800 ×
            // 700dp window is not wide, since 800 < 840, and stacks instead. In the wide case the
            // half-width cap only matters below 600dp, where the 300dp minimum would otherwise
            // pass half the width.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(Space.s3),
                verticalAlignment = Alignment.Top
            ) {
                // The card scrolls within its own slot.
                //
                // Card width: ~40 % of the window, clamped to 300–440 dp and never
                // more than half of the width.
                val cardSlotWidth = (this@BoxWithConstraints.maxWidth * 0.40f)
                    .coerceIn(300.dp, 440.dp)
                    .coerceAtMost(this@BoxWithConstraints.maxWidth / 2f)
                // This scroll state lives inside the wide branch, so it is lost when the window
                // changes between the wide and narrow layouts.
                val slotScroll = rememberScrollState()
                // The slot has a fixed width and the full height. A card taller than the window
                // scrolls inside the slot, leaving the log panel in place.
                Box(
                    modifier = Modifier
                        .width(cardSlotWidth)
                        .fillMaxHeight()
                        .verticalScroll(slotScroll)
                ) {
                    // This call uses the HeroCard overload that derives its glyph, title and
                    // detail from the timeline and status; the card fills the slot's width.
                    HeroCard(
                        timeline = timeline,
                        revision = revision,
                        status = status,
                        wireless = wireless,
                        onRetry = onRetry,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // weight(1f) gives the log panel all of the row's width left after the card slot
                // and the spacing.
                LogPanel(
                    timeline = timeline,
                    revision = revision,
                    debugLogs = debugLogs,
                    logLines = list,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        } else {
            // The narrow layout stacks the card and the log top to bottom, with Space.s3 between
            // them.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(Space.s3),
                horizontalAlignment = Alignment.Start
            ) {
                // Portrait phone: the card takes only the height its content needs and the
                // log gets all the remaining space.
                HeroCard(
                    timeline = timeline,
                    revision = revision,
                    status = status,
                    wireless = wireless,
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxWidth().widthIn(max = 720.dp).align(Alignment.CenterHorizontally)
                )
                // weight(1f) gives the log the column's height left after the card and the
                // spacing; the card keeps the height its content needs.
                LogPanel(
                    timeline = timeline,
                    revision = revision,
                    debugLogs = debugLogs,
                    logLines = list,
                    modifier = Modifier.weight(1f).fillMaxWidth().widthIn(max = 720.dp).align(Alignment.CenterHorizontally)
                )
            }
        }
    }
}

/**
 * Status card: glyph, headline and detail line derived from the timeline,
 * drawn on a primary-container surface.
 */
@Composable
private fun HeroCard(
    timeline: HandshakeTimeline?,
    revision: Int,
    status: String?,
    wireless: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier
) {
    // Works out the glyph state, headline and detail line from the timeline, then draws them on a
    // rounded primary-container surface through heroCardContent.
    val colorScheme = MaterialTheme.colorScheme
    val failure = timeline?.failure
    // A positive completedAtMillis means the handshake finished; a null timeline or 0 means it has
    // not.
    val completed = (timeline?.completedAtMillis ?: 0L) > 0L
    // phase stays null without a timeline; currentPhase can also return null when the timeline has
    // no latest group and no matching phase.
    val phase = if (timeline != null) currentPhase(timeline) else null
    // A failure outranks completion, and any other case, including having no timeline yet, shows
    // the glyph as ACTIVE.
    val state = when {
        failure != null -> GlyphState.FAILED
        completed -> GlyphState.DONE
        else -> GlyphState.ACTIVE
    }
    // The headline follows the same order: the failure's title, the connected text, the localized
    // current phase title, and finally the starting text.
    val title = when {
        failure != null -> failure.title
        completed -> tr("home.connected")
        phase != null -> phaseTitle(phase)
        else -> tr("home.starting")
    }
    // Failure detail, connected note, the awaiting step's text, or the status message.
    val detail = if (timeline != null) {
        when {
            failure != null -> failure.detail
            completed -> tr("home.connected_detail")
            else -> timeline.currentAwaiting()?.second?.text ?: status
        }
    } else {
        // Without a timeline the detail is the raw status. When that status is null,
        // heroCardContent leaves the detail line out.
        status
    }
    // The Surface sets onPrimaryContainer as the content colour, so the Text and Icon inside
    // default to it unless given a colour of their own.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(Radius.xl),
        color = colorScheme.primaryContainer,
        contentColor = colorScheme.onPrimaryContainer
    ) {
        // The values already worked out above are passed in, so heroCardContent only lays them
        // out.
        heroCardContent(
            timeline = timeline,
            revision = revision,
            onRetry = onRetry,
            colorScheme = colorScheme,
            state = state,
            failure = failure,
            title = title,
            detail = detail,
            completed = completed,
            wireless = wireless
        )
    }
}

/**
 * Primary card content. The current/latest step title is the big headline,
 * the secondary line is the detail text, and a subdued retry row is shown on
 * failure.
 */
@Composable
private fun heroCardContent(
    timeline: HandshakeTimeline?,
    revision: Int,
    onRetry: () -> Unit,
    colorScheme: ColorScheme,
    state: GlyphState,
    failure: HandshakeTimeline.Failure?,
    title: String,
    detail: String?,
    completed: Boolean,
    wireless: Boolean
) {
    // A centred column with Space.s3 between children: glyph, title, optional detail, status
    // label, and then the retry button on failure.
    Column(
        modifier = Modifier.padding(vertical = Space.s5, horizontal = Space.s4).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.s3),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 44dp box keeps the title in the same place whatever size FlowGlyph draws at.
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            FlowGlyph(state, colorScheme.onPrimaryContainer)
        }
        // The title turns Crimson500 whenever a failure is set, even though its text may come from
        // failure.title.
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            color = if (failure != null) Crimson500 else colorScheme.onPrimaryContainer,
            textAlign = TextAlign.Center
        )
        // Secondary explanation line for the current/latest step.
        if (detail != null) {
            // Long details are cut at three lines, using Text's default clip overflow rather than
            // an ellipsis.
            Text(
                detail,
                style = MaterialTheme.typography.bodyMedium,
                color = colorScheme.onPrimaryContainer.copy(alpha = 0.86f),
                textAlign = TextAlign.Center,
                maxLines = 3
            )
        }
        // Status header: just the connection state.
        val statusLabel = when {
            // Here completion is checked before failure, the reverse of the title's order, so a
            // timeline with both set pairs the failure title with the connected label.
            completed -> tr("status.connected")
            failure != null -> tr("status.failed")
            else -> tr("status.connecting")
        }
        // The colour uses the same order as the label: Mint400 when connected, Crimson500 on
        // failure, and the plain content colour otherwise.
        val statusColor = when {
            completed -> Mint400
            failure != null -> Crimson500
            else -> colorScheme.onPrimaryContainer
        }
        Text(statusLabel, style = MaterialTheme.typography.labelMedium, color = statusColor, textAlign = TextAlign.Center)
        // Retry row — only a subdued inline low-emphasis action on failure.
        if (failure != null) {
            // The button appears only while a failure is set. Its container is the content colour
            // at 10% alpha, which keeps it low-emphasis on the card.
            FilledTonalButton(
                onClick = onRetry,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = colorScheme.onPrimaryContainer.copy(alpha = 0.10f),
                    contentColor = colorScheme.onPrimaryContainer
                ),
                contentPadding = PaddingValues(horizontal = Space.s4, vertical = Space.s2),
                shape = RoundedCornerShape(Radius.s)
            ) {
                // The icon has a null contentDescription because the Text next to it already names
                // the action for accessibility.
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(15.dp), tint = colorScheme.onPrimaryContainer.copy(alpha = 0.86f))
                Spacer(Modifier.width(Space.s2))
                Text(tr("action.retry_subdued"), color = colorScheme.onPrimaryContainer)
            }
        }
    }
}

/** Headline card: state, status pills, previous failure and the handshake progress. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HeroCard(
    timeline: HandshakeTimeline?,
    phase: Int,
    failure: HandshakeTimeline.Failure?,
    connected: Boolean,
    wireless: Boolean,
    subtitle: String,
    onRetry: (() -> Unit)?,
) {
    // The title has only three outcomes, checked in order: failure, connected, connecting.
    val title = when {
        failure != null -> tr("home.state.failed")
        connected -> tr("home.state.connected")
        else -> tr("home.state.connecting")
    }
    // Unlike the other HeroCard, which shows ACTIVE, this card shows an IDLE glyph while the
    // handshake is still connecting.
    val glyphState = when {
        failure != null -> GlyphState.FAILED
        connected -> GlyphState.DONE
        else -> GlyphState.IDLE
    }
    val scheme = MaterialTheme.colorScheme

    // The surface has no fill modifier, so the card takes the width of its scrolling parent box
    // and the height of its content.
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = scheme.primaryContainer,
    ) {
        Column(
            Modifier.padding(Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
        ) {
            // The top row holds either the retry button or the state glyph, followed by the title
            // and subtitle.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Space.s4),
            ) {
                // A retry action takes the place of the state glyph when one is offered.
                if (onRetry != null) {
                    // As tall as the state glyph (40.dp); it is wider, since it carries its word.
                    LvIconButton(
                        icon = R.drawable.ic_ms_replay,
                        contentDescription = tr("home.retry"),
                        onClick = onRetry,
                        modifier = Modifier.height(40.dp),
                        containerColor = scheme.onPrimary,
                        contentColor = scheme.primary,
                    )
                } else {
                    // A 40dp glyph matches the height given to the retry button, so switching
                    // between them does not move the text.
                    StateGlyph(state = glyphState, size = 40.dp)
                }
                // weight(1f) gives the text column all the row's width left after the glyph or the
                // button.
                Column(
                    Modifier.weight(1f),
                ) {
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineSmall,
                        color = if (failure != null) scheme.error else scheme.onPrimaryContainer,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // minLines = 2 reserves two lines even for a short subtitle. The card's height
                    // then stays the same as the subtitle moves between failure, awaiting text and
                    // status.
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.onPrimaryContainer.copy(alpha = 0.8f),
                        modifier = Modifier.padding(top = Space.s1),
                        maxLines = 2,
                        minLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The pills wrap onto new lines when the card is narrow, with Space.s2 between them
            // both across and down.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // Connection state pill
                when {
                    // The state pill uses the same failure, connected, connecting order as the
                    // title above.
                    failure != null -> StatusPill(
                        PillKind.ERR,
                        R.drawable.ic_ms_error_fill,
                        tr("home.state.failed"),
                    )
                    // On success the pill uses the OK kind with a filled check icon.
                    connected -> StatusPill(
                        PillKind.OK,
                        R.drawable.ic_ms_check_circle_fill,
                        tr("home.state.connected"),
                    )
                    else -> StatusPill(
                        PillKind.IDLE,
                        R.drawable.ic_ms_hourglass_empty,
                        tr("home.state.connecting"),
                    )
                }
                // Transport pill
                StatusPill(
                    PillKind.IDLE,
                    if (wireless) R.drawable.ic_ms_wifi else R.drawable.ic_ms_usb,
                    if (wireless) tr("home.transport.wireless") else tr("home.transport.wired"),
                )
            }

            // Only the text before the first ": " of the previous failure is shown; a message like
            // "Timeout: no reply" shows as "Timeout". A message without ": " is shown whole.
            timeline?.previousFailure?.let { prev ->
                StatusPill(
                    PillKind.ERR,
                    R.drawable.ic_ms_replay,
                    tr("home.previous_failure", "reason" to prev.substringBefore(": ")),
                )
            }

            // The phase track and link pills need a timeline, so before one exists the card shows
            // only the header, the pills and any previous failure.
            if (timeline != null) {
                // PhaseTrack works out the current phase again itself, from the timeline.
                PhaseTrack(timeline, phase)
                LinkPills(timeline, phase)
            }
        }
    }
}

/**
 * Shows a "step N of M" label, a progress meter counting finished phases, and a row of phase nodes
 * sized to the width.
 */
@Composable
private fun PhaseTrack(timeline: HandshakeTimeline, phaseIndex: Int) {
    val colors = MaterialTheme.colorScheme
    val phases = timeline.phases
    val total = phases.size
    // SKIPPED phases count as finished, so they move the meter forward just as DONE phases do.
    val done = phases.count { it.state == HandshakeTimeline.State.DONE || it.state == HandshakeTimeline.State.SKIPPED }
    val current = currentPhase(timeline)
    // The current phase's position in the list; null when there is no current phase or it cannot
    // be found in the list.
    val currentIndex = current?.let { phases.indexOf(it) }?.takeIf { it >= 0 }
    // The step number is 1-based and capped at the last phase. With 13 phases, 4 finished and none
    // current, it shows step 5 of 13. With all 13 finished, 13 is capped to 12 and shows 13. With
    // no phases it shows step 0 of 0.
    val step = ((currentIndex ?: done).coerceAtMost(total - 1) + 1)
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("home.step_of", "step" to step, "total" to total),
                color = colors.primary,
                style = MaterialTheme.typography.labelMedium.tabular,
                modifier = Modifier.weight(1f),
            )
            // The current phase's short label is shown only while completedAtMillis is still 0,
            // that is, before the handshake completes.
            if (current != null && timeline.completedAtMillis == 0L) {
                Text(
                    phaseShortLabel(current.kind, current.label),
                    color = colors.onPrimaryContainer.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The meter fills to the finished share, for example 4 of 13 ≈ 0.31; the zero check keeps
        // an empty phase list from dividing by zero.
        LinearMeter(
            fraction = if (total == 0) 0f else done.toFloat() / total,
            color = colors.surfaceContainerLowest.copy(alpha = 0.6f),
        )
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // n is at least 1, so the division below never divides by zero and never makes a
            // negative gap count.
            val n = total.coerceAtLeast(1)
            // Evenly spaced nodes sized to fill the available width,
            // clamped between 20 and 36 dp.
            val gap = 6.dp
            // Each node's share of the width after the gaps. Example: 320dp across 8 phases gives
            // (320 − 42) ÷ 8 = 34.75dp, which is kept. 200dp across 8 gives 20.75dp, also kept.
            // Widths above 36dp or below 20dp are clamped.
            val nodeSize = ((maxWidth - gap * (n - 1)) / n)
                .coerceIn(20.dp, 36.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // Every node gets failed = true while the timeline has a failure, which stops an
                // ACTIVE node from pulsing.
                phases.forEach { phase ->
                    PhaseNode(
                        phase.kind,
                        phase.state,
                        timeline.failure != null,
                        nodeSize,
                        phaseShortLabel(phase.kind, phase.label),
                    )
                }
            }
        }
    }
}

/**
 * Draws one phase as a circle with its icon. An ACTIVE phase is animated unless the timeline has
 * failed; every other case is a static circle whose fill, icon tint and ring come from the state.
 */
@Composable
private fun PhaseNode(
  kind: HandshakeTimeline.PhaseKind,
  state: HandshakeTimeline.State,
  failed: Boolean,
  size: Dp,
  label: String,
) {
  val clr = MaterialTheme.colorScheme
  // This animated branch returns early, so the static drawing below only sees ACTIVE when failed
  // is true.
  if (state == HandshakeTimeline.State.ACTIVE && !failed) {
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
      // Pulsing disc and ring, tinted with theme colours.
      RenderThreadLoop(
        layers = listOf(
          LoopLayer(R.drawable.avd_phase_pulse_disc, clr.surfaceContainerLowest),
          LoopLayer(R.drawable.avd_phase_pulse_ring, clr.primary),
        ),
        modifier = Modifier.requiredSize(size * PULSE_PEAK),
      )
      // The icon is 56% of the node, about 20dp on a 36dp node, drawn over the pulsing layers.
      LvIcon(
        icon = phaseIcon(kind),
        tint = clr.primary,
        size = size * 0.56f,
        contentDescription = label,
      )
    }
    return
  }
  // ACTIVE reaches this point only on a failed timeline, where it is drawn as a still outlined
  // ring instead of the pulse.
  val (node, ink, ring) = when (state) {
    HandshakeTimeline.State.DONE -> Triple(clr.primary, clr.onPrimary, Color.Transparent)
    HandshakeTimeline.State.ACTIVE -> Triple(clr.surfaceContainerLowest, clr.primary, clr.primary)
    HandshakeTimeline.State.FAILED -> Triple(clr.error, clr.onError, Color.Transparent)
    HandshakeTimeline.State.SKIPPED ->
      Triple(Color.Transparent, clr.onPrimaryContainer.copy(alpha = 0.38f),
             clr.onPrimaryContainer.copy(alpha = 0.24f))
    HandshakeTimeline.State.IDLE ->
      Triple(clr.onPrimaryContainer.copy(alpha = 0.08f), clr.onPrimaryContainer.copy(alpha = 0.56f), Color.Transparent)
  }
  // A transparent ring gets a 0dp border, so only ACTIVE and SKIPPED nodes show an outline.
  Box(
    modifier = Modifier
      .size(size)
      .clip(CircleShape)
      .background(node)
      .border(if (ring == Color.Transparent) 0.dp else 2.dp, ring, CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    LvIcon(icon = phaseIcon(kind), tint = ink, size = size * 0.56f, contentDescription = label)
  }
}

/** One pill per link, marked by colour plus a glyph, never by colour alone. */
@Composable
private fun LinkPills(timeline: HandshakeTimeline, phaseIndex: Int) {
  // Lays out one StatusPill per timeline link in a wrapping row, each with a pill kind, an icon
  // and a "label · state" text.
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(Space.s2),
    verticalArrangement = Arrangement.spacedBy(Space.s2),
  ) {
    timeline.links.forEach { link ->
      val kind = when (link.state) {
        // The when is exhaustive over LinkState with no else branch, so adding a state makes this
        // fail to compile until it is mapped.
        HandshakeTimeline.LinkState.UP, HandshakeTimeline.LinkState.ENCRYPTED -> PillKind.OK
        HandshakeTimeline.LinkState.LISTENING, HandshakeTimeline.LinkState.CONNECTING -> PillKind.INFO
        HandshakeTimeline.LinkState.FAILED -> PillKind.ERR
        HandshakeTimeline.LinkState.OFF, HandshakeTimeline.LinkState.RELEASED -> PillKind.IDLE
      }
      // An ENCRYPTED link shows a lock in place of its link-kind icon; every other state keeps the
      // kind icon.
      val stateIcon = if (link.state == HandshakeTimeline.LinkState.ENCRYPTED) {
        R.drawable.ic_ms_lock
      } else {
        linkIcon(link.kind)
      }
      // State word picks up the AirPlay stream count.
      val state = tr("link.state.${link.state.name.lowercase()}")
      // Only a link of kind AIRPLAY with a positive streamCount gets the " · N streams" suffix;
      // every other link gets an empty string.
      val streams = if (link.kind == HandshakeTimeline.LinkKind.AIRPLAY && timeline.streamCount > 0) {
        " · " + tr("home.streams", "count" to timeline.streamCount)
      } else ""
      // The pill text is the link label, the localized state word built from the lowercased enum
      // name (for example "link.state.encrypted"), and the optional streams suffix.
      StatusPill(
        kind = kind,
        leadingIcon = stateIcon,
        text = "${link.label} · $state$streams",
      )
    }
  }
}

/**
 * A card with a titled header and a list that fills the rest. With debugLogs on, a segmented
 * control switches between the debug lines and the exchange groups; with it off, only the exchange
 * list is shown.
 */
@Composable
private fun LogPanel(
    timeline: HandshakeTimeline?,
    revision: Int,
    debugLogs: Boolean,
    logLines: List<ScreenLogLine>,
    modifier: Modifier,
) {
    val c = MaterialTheme.colorScheme
    // rememberSaveable keeps the chosen view across activity recreation. The LaunchedEffect below
    // also runs on the first composition, setting the view from debugLogs again.
    var view by androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf(if (debugLogs) LogView.DEBUG else LogView.EXCHANGE)
    }
    // Follow the debug-logging switch whenever it changes.
    LaunchedEffect(debugLogs) { view = if (debugLogs) LogView.DEBUG else LogView.EXCHANGE }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(Radius.lg),
        color = c.surfaceContainerLowest,
    ) {
        Column(Modifier.fillMaxSize()) {
            // The header has a minimum height of 52dp, so it keeps the same height whether or not
            // the 36dp segmented row is present.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(start = Space.s4, top = Space.s2, end = Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LvIcon(
                    R.drawable.ic_ms_receipt_long,
                    size = Size.iconMd,
                    tint = c.primary,
                )
                Text(
                    tr("home.log.title"),
                    style = MaterialTheme.typography.titleSmall,
                    color = c.primary,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = Space.s2),
                )
                // The view switcher exists only while debug logging is on; otherwise the exchange
                // list is the only choice.
                if (debugLogs) {
                    SingleChoiceSegmentedButtonRow(Modifier.height(36.dp)) {
                        val options = listOf(
                            LogView.EXCHANGE to tr("home.log.exchange"),
                            LogView.DEBUG to tr("home.log.debug"),
                        )
                        // itemShape(index, size) gives the first and last buttons their rounded
                        // outer ends, so the pair reads as one control.
                        options.forEachIndexed { index, (option, label) ->
                            SegmentedButton(
                                selected = view == option,
                                onClick = { view = option },
                                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                                colors = SegmentedButtonDefaults.colors(activeContainerColor = c.primaryContainer),
                            ) {
                                Text(label)
                            }
                        }
                    }
                }
            }
            // Both conditions are checked because view is only reset by the LaunchedEffect after
            // composition. Without the debugLogs check, the frame in between could still show the
            // debug list after logging was turned off.
            if (view == LogView.DEBUG && debugLogs) {
                DebugLogList(logLines, Modifier.weight(1f).fillMaxWidth())
            } else {
                ExchangeList(timeline, revision, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

/**
 * A segmented pair written into a MutableState passed in by the caller. It uses
 * secondary-container colours and outline borders, with no check icon.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.LogPanelSegments(
    selected: MutableState<LogView>,
    scheme: ColorScheme,
) {
    // The option order, exchange then debug, fixes which button gets the left end shape and which
    // gets the right.
    val items = listOf(
        LogView.EXCHANGE to tr("home.log.exchange"),
        LogView.DEBUG to tr("home.log.debug"),
    )
    // remember(selected, view) keeps one onClick lambda per state and option, rather than building
    // a new one on every recomposition.
    items.forEachIndexed { index, (view, label) ->
        SegmentedButton(
            selected = selected.value == view,
            onClick = remember(selected, view) { { selected.value = view } },
            shape = SegmentedButtonDefaults.itemShape(index, items.size),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = scheme.secondaryContainer,
                activeContentColor = scheme.onSecondaryContainer,
                activeBorderColor = scheme.outline,
                inactiveContainerColor = Color.Transparent,
                inactiveBorderColor = scheme.outline,
            ),
            // No check icon: the container colour alone shows the selected state.
            icon = {},
        ) {
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Shows the timeline's groups as collapsible headers, each followed by its rows when open.
 * Expansion state is local to this timeline object, and a centred waiting placeholder appears when
 * there are no groups.
 */
@Composable
private fun ExchangeList(timeline: HandshakeTimeline?, revision: Int, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    // A null timeline and an empty group list show the same waiting placeholder and then return
    // early.
    if (timeline == null || timeline.groups.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Space.s3),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                StateGlyph(GlyphState.ACTIVE, size = 28.dp)
                Text(
                    tr("home.log.waiting"),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        return
    }
    // The expanded state resets with the timeline (a new session expands its latest group).
    val expanded = remember(timeline) { mutableStateMapOf<Int, Boolean>() }
    val insertedGroups = remember(timeline) { mutableStateMapOf<Int, String>() }
    // Which rows have their detail open, keyed by row id; a missing key means closed.
    val openRows = remember(timeline) { mutableStateMapOf<Int, Boolean>() }
    // The list is flattened into headers and the entries of open groups. A value set by a toggle
    // in expanded overrides the default open state worked out from the group.
    val listItems = buildList {
        timeline.groups.forEachIndexed { g, group ->
            // The latest group and unfinished groups start expanded; finished older groups are collapsed.
            val isOpen = expanded[g] ?: (group.state != HandshakeTimeline.State.DONE ||
                group == timeline.latestGroup)
            add(ExchangeItem.Header(group, g, isOpen))
            if (isOpen) group.rows.forEach { add(ExchangeItem.Entry(it)) }
        }
    }
    // The list state is remembered with no key, so the scroll position survives a new timeline
    // even though the expansion maps reset.
    val listState = rememberLazyListState()
    // FollowLatest scrolls to the end whenever revision or the item count changes, but only while
    // the user was last at the bottom.
    FollowLatest(listState, revision, listItems.size)
    // LazyColumn rejects duplicate keys. Headers use "h" plus the group index, and entries rely on
    // headerText@tMs being unique among all listed rows.
    LazyColumn(modifier = modifier, state = listState) {
        items(
            items = listItems,
            key = { item ->
                when (item) {
                    is ExchangeItem.Header -> "h${item.index}"
                    is ExchangeItem.Entry -> "e${item.row.headerText}@${item.row.tMs}"
                }
            },
        ) { item ->
            when (item) {
                is ExchangeItem.Header -> GroupHeader(
                    title = item.group.title,
                    tag = item.group.tag,
                    state = item.group.state,
                    durationMillis = item.group.takeIf {
                        // A duration is shown only for DONE groups that have a positive end time;
                        // every other group shows none.
                        it.state == HandshakeTimeline.State.DONE && it.endedAtMillis > 0L
                    }?.let { it.endedAtMillis - it.startedAtMillis },
                    expanded = item.expanded,
                    onToggle = { expanded[item.index] = !item.expanded },
                )
                is ExchangeItem.Entry -> ExchangeRow(
                    row = item.row,
                    rowRevision = item.row.revision,
                    open = openRows[item.row.id] == true,
                    onToggle = { openRows.toggleRow(item.row.id) },
                )
            }
        }
    }
}

/**
 * Adds one lazy item per entry, keyed by entry.key, and then a trailing 76dp spacer keyed "end".
 * Headers of groups still ACTIVE are shown as SKIPPED once the timeline has failed.
 */
private fun LazyListScope.buildExchangeItems(
    items: List<ExchangeItem>,
    timeline: HandshakeTimeline,
    expandedGroups: SnapshotStateMap<Int, Boolean>,
    expandedRows: SnapshotStateMap<Int, Boolean>,
) {
    // Each entry becomes its own item call, so every item carries its own key.
    items.forEach { entry ->
        item(key = entry.key) {
            when (entry) {
                is ExchangeItem.Header -> GroupHeader(
                    title = entry.group.title,
                    tag = entry.group.tag,
                    // An active group can no longer finish once the timeline has failed.
                    state = if (timeline.failure != null && entry.group.state == HandshakeTimeline.State.ACTIVE) {
                        HandshakeTimeline.State.SKIPPED
                    } else {
                        entry.group.state
                    },
                    durationMillis = entry.group.takeIf {
                        it.state == HandshakeTimeline.State.DONE && it.endedAtMillis > 0L
                    }?.let { it.endedAtMillis - it.startedAtMillis },
                    expanded = entry.expanded,
                    onToggle = { expandedGroups.toggleGroup(entry.index, entry.expanded) },
                )

                is ExchangeItem.Entry -> ExchangeRow(
                    row = entry.row,
                    rowRevision = entry.row.revision,
                    open = expandedRows[entry.row.id] == true,
                    onToggle = { expandedRows.toggleRow(entry.row.id) },
                )
            }
        }
    }
    // The trailing spacer leaves 76dp of empty space after the last item.
    item(key = "end") { Spacer(Modifier.height(76.dp)) }
}

/**
 * Stores the opposite of what was displayed, not of the map value. The first toggle works even
 * when the map has no entry yet and the open state came from the group's default.
 */
private fun SnapshotStateMap<Int, Boolean>.toggleGroup(index: Int, expanded: Boolean) {
    this[index] = !expanded
}

/**
 * A missing entry counts as closed, so the first toggle of any row stores true.
 */
private fun SnapshotStateMap<Int, Boolean>.toggleRow(id: Int) {
    this[id] = this[id] != true
}

/**
 * Keeps a list pinned to its end while new content arrives, but stops following once the user
 * scrolls away from the bottom, and starts again when they scroll back. Its own scrolls are
 * marked, so they are not taken for the user's.
 */
@Composable
private fun FollowLatest(state: LazyListState, revision: Int, count: Int) {
    // Following is on at first, so a freshly shown list jumps to its newest entries.
    var followLatest by remember { mutableStateOf(true) }
    // Set while scrolling programmatically, so that these scrolls don't change followLatest.
    val followLatestAuto = remember { booleanArrayOf(false) }
    // Counts as the bottom when the last visible item is the last or second-to-last item: with 50
    // items, index 48 qualifies. A list with nothing visible also counts. The one-item slack
    // covers trailing spacers like "end".
    val atBottom by remember(state) {
        derivedStateOf {
            val layout = state.layoutInfo
            val last = layout.visibleItemsInfo.lastOrNull()
            last == null || last.index >= layout.totalItemsCount - 2
        }
    }
    // Runs whenever a scroll starts or stops. When a scroll stops that this code did not start,
    // the user's final position decides whether following goes on. It also runs on the first
    // composition, when no scroll is in progress.
    LaunchedEffect(state.isScrollInProgress) {
        if (!state.isScrollInProgress && !followLatestAuto[0]) {
            followLatest = atBottom
        }
    }
    // Runs again on every new revision or count. A new key cancels a scroll still running, which
    // is why the flag is reset in finally.
    LaunchedEffect(revision, count) {
        // Nothing happens while the user has scrolled away, or when the list is empty.
        if (!followLatest || count <= 0) return@LaunchedEffect
        followLatestAuto[0] = true
        try {
            // Jump close to the end at once, then animate only the last half viewport.
            var distance = distanceToEnd(state)
            // Only half a viewport is animated. With a 1000px viewport and 3000px to go, 2500px
            // jumps at once and the last 500px slide over FOLLOW_SLIDE_MILLIS.
            val tailBias = state.layoutInfo.viewportSize.height * 0.5f
            if (distance > tailBias) {
                state.scrollBy(distance - tailBias)
                distance = tailBias
            }
            // The slide is skipped when the end is already in view, that is, when the distance is
            // 0 or less.
            if (distance > 0f) state.animateScrollBy(distance, tween(FOLLOW_SLIDE_MILLIS, easing = FastOutSlowInEasing))
            // The final snap by index settles on the end, since distanceToEnd only estimates
            // unseen rows from the heights of the visible ones.
            state.scrollToItem(count)
        } finally {
            // Cleared even on cancellation, so an interrupted follow cannot leave user scrolls
            // being ignored.
            followLatestAuto[0] = false
        }
    }
}

// ---- Pure functions + small components -----------------------------------

/** Estimated scroll distance left to the end of the list, in pixels; 0 when no item is visible. */
private fun distanceToEnd(state: LazyListState): Float {
    // Adds the part of the last visible item below the viewport to an estimate for the unseen
    // items, using the average height of the visible ones. Example: an item at offset 950 with
    // size 100, a viewport end of 1000 and no padding give an overflow of 50. Three unseen rows
    // with an 80px average add 240, for 290 in all.
    val layout = state.layoutInfo
    val visible = layout.visibleItemsInfo
    val last = visible.lastOrNull() ?: return 0f
    // visible is known to be non-empty here because of the early return above, so this average
    // never divides by zero.
    val avgRow = visible.sumOf { it.size } / visible.size.toFloat()
    val unseenBelow = layout.totalItemsCount - 1 - last.index
    // Overflow = last item's bottom − viewport bottom + content padding below; then the visible rows' average
    // height times the number of unseen rows.
    val overflow = (last.offset + last.size) - layout.viewportEndOffset + layout.afterContentPadding
    return overflow + unseenBelow * avgRow
}

/**
 * Formats elapsed time at two levels of detail, truncating rather than rounding: 3,725,000 ms
 * gives "1h02m", 125,000 ms gives "2m05s", and 4,500 ms gives "4s". A negative value gives "0s".
 */
private fun duration(ms: Long): String {
    val d = java.time.Duration.ofMillis(ms)
    return when {
        d.toHours() > 0 -> "%dh%02dm".format(d.toHours(), d.toMinutes() % 60)
        d.toMinutes() > 0 -> "%dm%02ds".format(d.toMinutes(), d.seconds % 60)
        else -> "%ds".format(d.seconds.coerceAtLeast(0))
    }
}

/**
 * A clickable header row: state glyph, title cut to one line with an ellipsis, optional tag icon,
 * optional duration, and a chevron that points down when open and left when closed.
 */
@Composable
private fun GroupHeader(
    title: String,
    tag: String,
    state: HandshakeTimeline.State,
    durationMillis: Long?,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The chevron angle moves between 0 and −90 degrees over 150ms whenever expanded changes.
    val chevron by animateFloatAsState(targetValue = if (expanded) 0f else -90f, animationSpec = tween(150), label = "chevron")
    // The whole row is the toggle target, at least 48dp tall, so it is easy to tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .heightIn(min = 48.dp)
            .padding(start = Space.s4, top = Space.s2, end = Space.s3, bottom = Space.s1),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // glyphOf maps the timeline state one-to-one onto the glyph's state.
        StateGlyph(state = glyphOf(state), size = 18.dp)
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = colors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Tags with no known icon, including null, draw nothing in this spot.
        tagIcon(tag)?.let { LvIcon(icon = it, size = 16.dp, tint = colors.onSurfaceVariant) }
        if (durationMillis != null) {
            Text(
                text = duration(durationMillis),
                style = LavenderCode.medium,
                color = colors.onSurfaceVariant,
            )
        }
        // The content description names the action the chevron offers, expand or collapse,
        // according to the current state. Rotating in graphicsLayer changes only how it is drawn,
        // not the layout.
        LvIcon(
            icon = R.drawable.ic_ms_expand_more,
            tint = colors.onSurfaceVariant,
            size = Size.iconMd,
            contentDescription = if (expanded) tr("home.log.collapse") else tr("home.log.expand"),
            modifier = Modifier.graphicsLayer { rotationZ = chevron },
        )
    }
}

// One handshake timeline row; rows with a detail text toggle it open on click.
@Composable
private fun ExchangeRow(
    row: HandshakeTimeline.Row,
    rowRevision: Int,
    open: Boolean,
    onToggle: () -> Unit,
) {
    // One exchange message: a direction icon, the name, an optional meaning line, an optional
    // reply line with status and latency, optional tone chips, and an expandable detail box when
    // the row has detail text.
    val colors = MaterialTheme.colorScheme
    val ext = Lavender.extended
    val detail = row.detail
    // The when is exhaustive over Direction; every direction gets both an arrow or dot icon and a
    // tint.
    val (icon, tint) = when (row.direction) {
        HandshakeTimeline.Direction.ACCESSORY_TO_PHONE -> R.drawable.ic_ms_arrow_forward to colors.primary
        HandshakeTimeline.Direction.PHONE_TO_ACCESSORY -> R.drawable.ic_ms_arrow_back to colors.tertiary
        HandshakeTimeline.Direction.LOCAL -> R.drawable.ic_ms_fiber_manual_record to colors.outline
    }
    // The label colour is chosen in priority order: failed, then warning, then local, then the
    // default.
    val labelColor = when {
        row.failed -> colors.error
        row.warning -> ext.warning
        row.direction == HandshakeTimeline.Direction.LOCAL -> colors.onSurfaceVariant
        else -> colors.onSurface
    }
    // Only rows that have a detail text are clickable, so tapping a row without one does nothing.
    Row(
        modifier = Modifier.fillMaxWidth()
            .let { if (detail != null) it.clickable(onClick = onToggle) else it }
            .padding(start = Space.s4, end = Space.s3, top = Space.s1, bottom = Space.s2),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        Box(
            modifier = Modifier.size(18.dp).padding(top = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
            // LOCAL rows get an 8dp dot and the others a 16dp arrow, both centred in the same 18dp
            // box so the text column lines up.
            LvIcon(
                icon, tint = tint, size = if (row.direction == HandshakeTimeline.Direction.LOCAL) 8.dp else 16.dp,
                contentDescription = directionLabel(row.direction),
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.name, color = labelColor,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (detail != null) {
                    val rotation by animateFloatAsState(
                        targetValue = if (open) 0f else -90f,
                        animationSpec = tween(durationMillis = 150), label = "detail",
                    )
                    LvIcon(R.drawable.ic_ms_expand_more, tint = colors.onSurfaceVariant, size = 18.dp,
                        modifier = Modifier.graphicsLayer { rotationZ = rotation })
                }
            }
            // The meaning line is left out for LOCAL rows, and when it would only repeat the name.
            if (row.direction != HandshakeTimeline.Direction.LOCAL && row.meaning != row.name) {
                Text(
                    row.meaning,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (row.failed) colors.error else colors.onSurfaceVariant,
                )
            }
            // The reply counts as OK only when its status string is exactly "200"; every other
            // value, such as "404", is shown in the error colour.
            row.reply?.let { reply ->
                val ok = reply.status == "200"
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    LvIcon(
                        if (ok) R.drawable.ic_ms_check_circle_fill else R.drawable.ic_ms_cancel_fill,
                        tint = if (ok) ext.success else colors.error, size = 14.dp,
                    )
                    // The reply's own meaning takes precedence; without one, an OK reply shows the
                    // localized OK text and any other reply shows its raw status.
                    Text(
                        reply.meaning ?: if (ok) tr("home.log.reply_ok") else reply.status,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = if (ok) colors.onSurfaceVariant else colors.error,
                        modifier = Modifier.weight(1f),
                    )
                    // The latency is set in the code face, after the reply text, which takes the
                    // remaining width.
                    Text("${reply.latencyMillis} ms",
                        style = LavenderCode.medium, color = colors.onSurfaceVariant)
                }
            }
            // Chips wrap across lines under the text, with 6dp between them both across and down.
            if (row.chips.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = Space.s1),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    row.chips.forEach { chip ->
                        LvChip(
                            label = chip.label,
                            textColor = when (chip.tone) {
                                // NEUTRAL passes null for both colours, leaving the choice to
                                // LvChip.
                                HandshakeTimeline.ChipTone.SUCCESS -> ext.onSuccessContainer
                                HandshakeTimeline.ChipTone.WARNING -> ext.onWarningContainer
                                HandshakeTimeline.ChipTone.ERROR -> colors.onErrorContainer
                                HandshakeTimeline.ChipTone.NEUTRAL -> null
                            },
                            containerColor = when (chip.tone) {
                                HandshakeTimeline.ChipTone.SUCCESS -> ext.successContainer
                                HandshakeTimeline.ChipTone.WARNING -> ext.warningContainer
                                HandshakeTimeline.ChipTone.ERROR -> colors.errorContainer
                                HandshakeTimeline.ChipTone.NEUTRAL -> null
                            },
                        )
                    }
                }
            }
            // The detail appears only while the row is open, in the code face on a rounded
            // surfaceContainer block.
            if (detail != null && open) {
                Text(
                    detail,
                    style = LavenderCode.medium, color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(top = Space.s1).fillMaxWidth()
                        .clip(RoundedCornerShape(Radius.md))
                        .background(colors.surfaceContainer)
                        .padding(horizontal = Space.s3, vertical = Space.s2),
                )
            }
        }
    }
}

/** Ligne d'echange : libelle + donnees observees. */
@Composable
private fun ExchangeRow(row: HandshakeTimeline.Row) {
    // A compact row: a Refresh icon turned 180° for reverse rows, a fixed-width localized label,
    // and the observed-data tags.
    val c = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon turns between 0 and 180 degrees over 500ms whenever row.reverse changes.
        val rotation by animateFloatAsState(
            targetValue = if (row.reverse) 180f else 0f,
            animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing),
            label = "exchange_transition"
        )
        // The tint shows success with the secondary colour and failure with the error colour; the
        // content description names the direction.
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = if (row.reverse) {
                tr("home.timeline.reverse")
            } else {
                tr("home.timeline.forward")
            },
            modifier = Modifier
                .size(Size.iconMd)
                .graphicsLayer { rotationZ = rotation },
            tint = if (row.ok) c.secondary else c.error
        )
        Spacer(Modifier.width(Space.s3))
        // The fixed 104dp label width lines up the chip columns from row to row.
        Text(
            text = tr(row.labelKey),
            style = MaterialTheme.typography.labelMedium,
            color = c.onSurface,
            modifier = Modifier.width(104.dp)
        )
        FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s1)
        ) {
            row.chips.forEach { ChipTag(it.label, it.state) }
        }
    }
}

/** Tag of an observed datum, struck through when the datum is absent. */
@Composable
private fun ChipTag(label: String, state: HandshakeTimeline.ChipState) {
    // The when is exhaustive over ChipState: OK uses the success colours, PARTIAL the warning
    // colours, and MISSING a neutral grey.
    val c = MaterialTheme.colorScheme
    val ext = Lavender.extended
    val (container, content) = when (state) {
        HandshakeTimeline.ChipState.OK -> ext.successContainer to ext.onSuccessContainer
        HandshakeTimeline.ChipState.PARTIAL -> ext.warningContainer to ext.onWarningContainer
        HandshakeTimeline.ChipState.MISSING ->
            c.surfaceContainerHighest to c.onSurfaceVariant
    }
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.sm))
            .background(container)
            .padding(horizontal = Space.s2, vertical = 2.dp),
        color = content,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(
            textDecoration = if (state == HandshakeTimeline.ChipState.MISSING) {
                TextDecoration.LineThrough
            } else null
        )
    )
}

/** Liste de logs horodatee. */
@Composable
private fun DebugLogList(lines: List<ScreenLogLine>, modifier: Modifier) {
    // Shows the lines in a lazy list with time and level, kept scrolled to the end by
    // FollowLatest. An empty list shows a centred placeholder instead.
    val c = MaterialTheme.colorScheme
    if (lines.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(
                tr("home.log.empty"),
                style = MaterialTheme.typography.bodyMedium,
                color = c.onSurfaceVariant
            )
        }
        return
    }
    // FollowLatest gets the line count as both revision and count, so a change only triggers
    // following when the number of lines changes.
    val listState = rememberLazyListState()
    // Keeps the last line in view as the list grows.
    FollowLatest(listState, lines.size, lines.size)
    LazyColumn(modifier = modifier, state = listState) {
        // Items are keyed by line id, which must be unique within the list.
        items(lines.size, key = { lines[it].id }) { i ->
            val line = lines[i]
            // The level comes from the message text through levelOf, and the time from formatTime.
            LogLine(
                time = formatTime(line.timestampMillis),
                level = levelOf(line.text),
                message = line.text
            )
        }
        // The trailing spacer sits at index lines.size, which is the index FollowLatest snaps to.
        item("end") { Spacer(Modifier.height(Space.s2)) }
    }
}

/**
 * Shows up to MAX_OVERLAY_LINES of the newest log lines on a translucent rounded card inside the
 * safe-drawing insets; it shows nothing when there are no lines.
 */
@Composable
internal fun StreamingLogOverlay(
    lines: List<ScreenLogLine>,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // takeLast keeps the newest lines: 20 lines give the last 14, and fewer than 14 are shown as
    // they are.
    val visibleLines = lines.takeLast(MAX_OVERLAY_LINES)
    // Returning before the Column means an empty log adds no card and no inset padding.
    if (visibleLines.isEmpty()) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(Space.s3)
            .clip(RoundedCornerShape(Radius.md))
            .background(colors.surfaceContainerLowest.copy(alpha = 0.86f))
            .padding(vertical = Space.s2),
    ) {
        // The lines are laid out in a plain column with no scrolling; the 14-line cap keeps the
        // card's height bounded.
        visibleLines.forEach { screenLine ->
            LogLine(formatTime(screenLine.timestampMillis), levelOf(screenLine.text), screenLine.text)
        }
    }
}

// While a failure is set, the failed phase wins; otherwise an inactive latest phase
// gives way to the last active one.
private fun currentPhase(model: HandshakeTimeline): HandshakeTimeline.Phase? {
    // Example: if the latest group's phase is DONE and some earlier phase is ACTIVE, the last
    // ACTIVE phase is returned. If none is ACTIVE, the latest phase is returned, or null when
    // there is no latest group.
    val latest = model.latestGroup?.phase
    if (model.failure != null) {
        // On failure, the first FAILED phase is chosen even if a later phase is marked ACTIVE.
        return model.phases.firstOrNull { it.state == HandshakeTimeline.State.FAILED } ?: latest
    }
    if (latest?.state != HandshakeTimeline.State.ACTIVE) {
        return model.phases.lastOrNull { it.state == HandshakeTimeline.State.ACTIVE } ?: latest
    }
    return latest
}

/**
 * Looks up "phase.<kind>.title", for example "phase.iap2.title" for IAP2, and falls back to the
 * phase's own title.
 */
private fun phaseTitle(phase: HandshakeTimeline.Phase): String =
    trOr("phase.${phase.kind.name.lowercase()}.title", phase.title)

/**
 * Looks up "phase.<kind>.label" and falls back to the label given.
 */
private fun phaseShortLabel(kind: HandshakeTimeline.PhaseKind, fallback: String): String =
    trOr("phase.${kind.name.lowercase()}.label", fallback)

/**
 * A one-to-one mapping; the exhaustive when makes a new State fail to compile until it is mapped.
 */
private fun glyphOf(state: HandshakeTimeline.State): GlyphState = when (state) {
    HandshakeTimeline.State.DONE -> GlyphState.DONE
    HandshakeTimeline.State.ACTIVE -> GlyphState.ACTIVE
    HandshakeTimeline.State.FAILED -> GlyphState.FAILED
    HandshakeTimeline.State.SKIPPED -> GlyphState.SKIPPED
    HandshakeTimeline.State.IDLE -> GlyphState.IDLE
}

/**
 * The labels describe the direction for the arrow icon's content description.
 */
private fun directionLabel(direction: HandshakeTimeline.Direction): String = when (direction) {
    HandshakeTimeline.Direction.ACCESSORY_TO_PHONE -> tr("home.log.to_phone")
    HandshakeTimeline.Direction.PHONE_TO_ACCESSORY -> tr("home.log.from_phone")
    HandshakeTimeline.Direction.LOCAL -> tr("home.log.local")
}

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
 * The match is exact and case-sensitive; a null or unknown tag returns null, and GroupHeader then
 * shows no icon.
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
 * get() is never null here because initialValue always creates a formatter. The time is formatted
 * in the device's default time zone, for example "14:03:07.125".
 */
private fun formatTime(timestampMillis: Long): String = timeFormat.get()!!.format(Date(timestampMillis))

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.US keeps the
 * digits and separators the same in every locale.
 */
private val timeFormat = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
}

/**
 * Classify a log line by keywords in its lowercased text. Errors → ERROR;
 * warn/denied → WARN; ready/granted → OK; trace/airplay/iap2 → DEBUG; default INFO.
 */
internal fun levelOf(message: String): LogLevel {
    // The first group that matches wins. "airplay rx error" is ERROR although it starts with a
    // DEBUG prefix, and "ready after retrying" is WARN because the WARN words are checked before
    // the OK words.
    val lower = message.lowercase()
    return when {
        lower.startsWith("error") ||
            lower.contains("failed") || lower.contains("failure") ||
            lower.contains("error") || lower.contains("exception") ||
            lower.contains("timeout") -> LogLevel.ERROR

        // Substring matching also fires inside longer words, for example "warning" and "warned"
        // both match "warn".
        lower.contains("denied") ||
            lower.contains("unavailable") ||
            lower.contains("retrying") ||
            lower.contains("warn") ||
            lower.contains("stale") ||
            lower.contains("reconnecting") -> LogLevel.WARN

        // "active" also matches inside "inactive", so such lines are classed OK.
        lower.contains("granted") ||
            lower.contains("ready") ||
            lower.contains("active") ||
            lower.contains("complete") ||
            lower.contains("saved") ||
            lower.contains("established") -> LogLevel.OK

        // DEBUG is decided only by these prefixes, and only after no ERROR, WARN or OK keyword has
        // matched.
        lower.startsWith("trace") ||
            lower.startsWith("iap2 ") ||
            lower.startsWith("airplay rx") ||
            lower.startsWith("airplay tx") -> LogLevel.DEBUG

        else -> LogLevel.INFO
    }
}

/**
 * Returns the modifier unchanged when enabled; otherwise it draws at 38% alpha.
 */
private fun Modifier.dimmed(enabled: Boolean): Modifier = if (enabled) this else alpha(0.38f)
