package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ui.components.FlowGlyph
import com.evvelin.xcertplay.ui.components.GlyphState
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Crimson500
import com.evvelin.xcertplay.ui.theme.Mint400
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Space

/**
 * Picks a side-by-side or stacked layout from the window's aspect ratio. A null timeline shows the
 * "starting" card with the status text as its detail.
 */
@Composable
fun HomeScreen(
    timeline: HandshakeTimeline?,
    revision: Int,
    logWireless: Boolean,
    /** Frontend-console lines shown in the log panel. */
    screenLog: ScreenLogSnapshot,
    /** Current step message, used as the card's fallback detail line. */
    status: String?,
    /** Passed to the hero card as its wireless flag. */
    slowStep: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    val list = screenLog.lines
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
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(Space.s3),
                verticalAlignment = Alignment.Top
            ) {
                // The card scrolls within its own slot.
                //
                // Card width: ~40 % of the window, clamped to 300–440 dp and never
                // more than half of the width.
                val cardSlotWidth = (maxWidth * 0.40f)
                    .coerceIn(300.dp, 440.dp)
                    .coerceAtMost(maxWidth / 2f)
                // Remembered so the card's scroll offset survives recomposition when a tall card
                // overflows the window height.
                val slotScroll = rememberScrollState()
                // Card slot width examples: at maxWidth 1000 dp it is 400 dp. At 500 dp, 40 %
                // gives 200 dp, the 300 dp floor raises it to 300 dp, and the half-width cap then
                // lowers it to 250 dp, because the cap is applied last.
                Box(
                    modifier = Modifier
                        .width(cardSlotWidth)
                        .fillMaxHeight()
                        .verticalScroll(slotScroll)
                ) {
                    HeroCard(
                        timeline = timeline,
                        revision = revision,
                        status = status,
                        wireless = slowStep,
                        onRetry = onRetry,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // weight(1f) gives the log all width left after the fixed card slot and the s3
                // spacing.
                LogPanel(
                    timeline = timeline,
                    revision = revision,
                    wireless = logWireless,
                    list = list,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        } else {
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
                    wireless = slowStep,
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxWidth().widthIn(max = 720.dp).align(Alignment.CenterHorizontally)
                )
                LogPanel(
                    timeline = timeline,
                    revision = revision,
                    wireless = logWireless,
                    list = list,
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
    val colorScheme = MaterialTheme.colorScheme
    val failure = timeline?.failure
    // Only a positive completedAtMillis counts as completion; null and 0 both mean still in
    // progress.
    val completed = (timeline?.completedAtMillis ?: 0L) > 0L
    // Only consulted when there is neither a failure nor a completion.
    val phase = if (timeline != null) currentPhase(timeline) else null
    // Failure is checked first, so a timeline carrying both a failure and a completion time shows
    // as FAILED.
    val state = when {
        failure != null -> GlyphState.FAILED
        completed -> GlyphState.DONE
        else -> GlyphState.ACTIVE
    }
    val title = when {
        failure != null -> failure.title
        completed -> tr("home.connected")
        phase != null -> phaseTitle(phase)
        else -> tr("home.starting")
    }
    // Failure detail, connected note, the awaiting step's text, or the status message.
    val detail = if (timeline != null) {
        when {
            // Failure text wins over the completion note, matching the glyph and title order
            // above.
            failure != null -> failure.detail
            completed -> tr("home.connected_detail")
            else -> timeline.currentAwaiting()?.second?.text ?: status
        }
    } else {
        status
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(Radius.xl),
        color = colorScheme.primaryContainer,
        contentColor = colorScheme.onPrimaryContainer
    ) {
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
    Column(
        modifier = Modifier.padding(vertical = Space.s5, horizontal = Space.s4).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.s3),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // The fixed 44 dp box keeps the headline at the same position whatever size the glyph
            // draws.
            FlowGlyph(state, colorScheme.onPrimaryContainer)
        }
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            color = if (failure != null) Crimson500 else colorScheme.onPrimaryContainer,
            textAlign = TextAlign.Center
        )
        // Secondary explanation line for the current/latest step.
        if (detail != null) {
            // Capped at three lines so a long detail cannot push the log panel out of the stacked
            // layout.
            Text(
                detail,
                style = MaterialTheme.typography.bodyMedium,
                color = colorScheme.onPrimaryContainer.copy(alpha = 0.86f),
                textAlign = TextAlign.Center,
                maxLines = 3
            )
        }
        // Status header: just the connection state.
        val statusChip = when {
            completed -> tr("status.connected")
            failure != null -> tr("status.failed")
            else -> tr("status.connecting")
        }
        val statusColor = when {
            completed -> Mint400
            failure != null -> Crimson500
            else -> colorScheme.onPrimaryContainer
        }
        Text(statusChip, style = MaterialTheme.typography.labelMedium, color = statusColor, textAlign = TextAlign.Center)
        // Retry row — only a subdued inline low-emphasis action on failure.
        if (failure != null) {
            // Shown only when failure is non-null; onRetry is never reachable from the card
            // otherwise.
            FilledTonalButton(
                onClick = onRetry,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = colorScheme.onPrimaryContainer.copy(alpha = 0.10f),
                    contentColor = colorScheme.onPrimaryContainer
                ),
                contentPadding = PaddingValues(horizontal = Space.s4, vertical = Space.s2),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(Radius.s)
            ) {
                // The button's text already names the action, so the icon has no content
                // description.
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(15.dp), tint = colorScheme.onPrimaryContainer.copy(alpha = 0.86f))
                Spacer(Modifier.width(Space.s2))
                Text(tr("action.retry_subdued"), color = colorScheme.onPrimaryContainer)
            }
        }
    }
}
