package com.evvelin.xcertplay.ui.home

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ScreenLogLine
import com.evvelin.xcertplay.ui.components.LogLine
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Lavender
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Size
import com.evvelin.xcertplay.ui.theme.Space

/** Ligne d'echange : libelle + donnees observees. */
@Composable
private fun ExchangeRow(row: HandshakeTimeline.Row) {
    val c = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Animates between 0 and 180 degrees over 500 ms whenever row.reverse flips, so the same
        // icon points the other way for reverse exchanges.
        val rotation by animateFloatAsState(
            targetValue = if (row.reverse) 180f else 0f,
            animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing),
            label = "exchange_transition"
        )
        // The description follows the direction, not the tint, so the ok/error state is carried by
        // color only.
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
        // The fixed 104 dp label width lines up the chip columns across rows.
        Text(
            text = tr(row.labelKey),
            style = MaterialTheme.typography.labelMedium,
            color = c.onSurface,
            modifier = Modifier.width(104.dp)
        )
        // Takes the remaining width, and chips wrap onto further lines instead of overflowing.
        FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s1)
        ) {
            row.chips.forEach { ChipTag(it.label, it.state) }
        }
    }
}

/** Tag de donnee observee, barre quand la donnee est absente. */
@Composable
private fun ChipTag(label: String, state: HandshakeTimeline.ChipState) {
    val c = MaterialTheme.colorScheme
    val ext = Lavender.extended
    // Missing data gets neutral surface colors plus line-through, so it reads as absent even
    // without the color.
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
    val c = MaterialTheme.colorScheme
    if (lines.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(
                tr("home.log.empty"),
                style = MaterialTheme.typography.bodyMedium,
                color = c.onSurfaceVariant
            )
        }
        // Early return means the list state is only remembered while there are lines. Emptying the
        // list drops it, and a fresh state starts when lines come back.
        return
    }
    val listState = rememberLazyListState()
    // Garde la derniere ligne en vue quand la liste grandit.
    FollowLatest(listState, lines.size, lines.size)
    LazyColumn(modifier = modifier, state = listState) {
        // Keys are line ids, so rows keep their identity as lines are appended. Ids must be
        // unique, or LazyColumn throws on duplicate keys.
        items(lines.size, key = { lines[it].id }) { i ->
            val line = lines[i]
            LogLine(
                time = formatTime(line.timestampMillis),
                level = levelOf(line.text),
                message = line.text
            )
        }
        // Trailing spacer gives the last line some bottom margin. Its key "end" must not equal any
        // line id.
        item("end") { Spacer(Modifier.height(Space.s2)) }
    }
}
