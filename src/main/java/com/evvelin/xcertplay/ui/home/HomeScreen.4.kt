package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ui.components.LinearMeter
import com.evvelin.xcertplay.ui.components.tabular
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Space

@Composable
private fun PhaseTrack(timeline: HandshakeTimeline, revision: Int) {
    val switchTint = MaterialTheme.colorScheme
    val phases = timeline.phases
    val total = phases.size
    // Skipped phases count as finished for both the step and the meter.
    val done = phases.count { it.state == HandshakeTimeline.State.DONE || it.state == HandshakeTimeline.State.SKIPPED }
    val current = currentPhase(timeline)
    // indexOf returns -1 for a phase not in the list, so that case falls back to the finished
    // count.
    val currentIndex = current?.let { phases.indexOf(it) }?.takeIf { it >= 0 }
    // The step is 1-based: the current phase's index, or the finished count when no phase is
    // current, capped at the last phase. With 5 phases all finished, min(5, 4) + 1 gives "5 of 5".
    // With no phases it gives "0 of 0".
    val step = ((currentIndex ?: done).coerceAtMost(total - 1) + 1)
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("home.step_of", "step" to step, "total" to total),
                color = switchTint.primary,
                style = MaterialTheme.typography.labelMedium.tabular,
                modifier = Modifier.weight(1f),
            )
            // The phase label is hidden once completedAtMillis is set.
            if (current != null && timeline.completedAtMillis == 0L) {
                Text(
                    phaseShortLabel(current.kind, current.label),
                    color = switchTint.onPrimaryContainer.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        LinearMeter(
            fraction = if (total == 0) 0f else done.toFloat() / total,
            color = switchTint.surfaceContainerLowest.copy(alpha = 0.6f),
        )
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // At least 1, so an empty timeline never divides by zero.
            val n = total.coerceAtLeast(1)
            // Evenly spaced nodes sized to fill the available width,
            // clamped between 20 and 36 dp.
            val gap = 6.dp
            // 300 dp across 8 nodes gives (300 - 42) / 8 = 32.25 dp.
            val nodeSize = ((maxWidth - gap * (n - 1)) / n)
                .coerceIn(20.dp, 36.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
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
