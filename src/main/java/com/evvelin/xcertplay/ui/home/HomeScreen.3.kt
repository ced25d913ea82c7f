package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.components.GlyphState
import com.evvelin.xcertplay.ui.components.PillKind
import com.evvelin.xcertplay.ui.components.LvIconButton
import com.evvelin.xcertplay.ui.components.StateGlyph
import com.evvelin.xcertplay.ui.components.StatusPill
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Space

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
    val title = when {
        failure != null -> tr("home.state.failed")
        connected -> tr("home.state.connected")
        else -> tr("home.state.connecting")
    }
    // Same precedence as the title: a failure outranks a connected flag, so both being set still
    // shows the error state.
    val glyphState = when {
        failure != null -> GlyphState.ERROR
        connected -> GlyphState.OK
        else -> GlyphState.IDLE
    }
    val scheme = MaterialTheme.colorScheme

    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = scheme.primaryContainer,
    ) {
        Column(
            Modifier.padding(Space.S6),
            verticalArrangement = Arrangement.spacedBy(Space.S4),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Space.S4),
            ) {
                // A retry action takes the place of the state glyph when one is offered.
                if (onRetry != null) {
                    // Sized 40.dp like the state glyph, so swapping one for the other does not
                    // shift the text beside it.
                    LvIconButton(
                        icon = R.drawable.ic_ms_replay,
                        contentDescription = tr("home.retry"),
                        onClick = onRetry,
                        modifier = Modifier.size(40.dp),
                        containerColor = scheme.onPrimary,
                        contentColor = scheme.primary,
                    )
                } else {
                    StateGlyph(state = glyphState, size = 40.dp)
                }
                // The weight gives the text only the width left after the icon, so long titles
                // ellipsize instead of overflowing the row.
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
                    // minLines = 2 reserves two lines even for a short subtitle, keeping the card
                    // height steady as the text changes.
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.onPrimaryContainer.copy(alpha = 0.8f),
                        modifier = Modifier.padding(top = Space.S1),
                        maxLines = 2,
                        minLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Pills wrap onto further lines when the card is too narrow to fit them side by side.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Space.S2),
                verticalArrangement = Arrangement.spacedBy(Space.S2),
            ) {
                // Connection state pill
                when {
                    // Keep this branch order in step with the title and glyph above, or the pill
                    // can disagree with the headline.
                    failure != null -> StatusPill(
                        PillKind.ERR,
                        R.drawable.ic_ms_error_fill,
                        tr("home.state.failed"),
                    )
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

            // Only the text before the first ": " is shown, e.g. "timeout: 5s" becomes "timeout";
            // without that separator the whole string is used.
            timeline?.previousFailure?.let { prev ->
                StatusPill(
                    PillKind.ERR,
                    R.drawable.ic_ms_replay,
                    tr("home.previous_failure", "reason" to prev.substringBefore(": ")),
                )
            }

            // With no timeline, neither the phase track nor the link pills are drawn.
            if (timeline != null) {
                PhaseTrack(timeline, phase)
                LinkPills(timeline, phase)
            }
        }
    }
}
