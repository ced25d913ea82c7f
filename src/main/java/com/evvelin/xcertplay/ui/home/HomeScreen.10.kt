package com.evvelin.xcertplay.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.components.LvIcon
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Lavender
import com.evvelin.xcertplay.ui.theme.LavenderCode
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Space

// One handshake timeline row; rows with a detail text toggle it open on click.
@Composable
private fun ExchangeRow(
    row: HandshakeTimeline.Row,
    rowRevision: Int,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val ext = Lavender.extended
    val detail = row.detail
    val (icon, tint) = when (row.direction) {
        HandshakeTimeline.Direction.ACCESSORY_TO_PHONE -> R.drawable.ic_ms_arrow_forward to colors.primary
        HandshakeTimeline.Direction.PHONE_TO_ACCESSORY -> R.drawable.ic_ms_arrow_back to colors.tertiary
        HandshakeTimeline.Direction.LOCAL -> R.drawable.ic_ms_fiber_manual_record to colors.outline
    }
    // Order sets precedence: a failed row shows the error color even if it is also a warning, and
    // both outrank the muted LOCAL color.
    val labelColor = when {
        row.failed -> colors.error
        row.warning -> ext.warning
        row.direction == HandshakeTimeline.Direction.LOCAL -> colors.onSurfaceVariant
        else -> colors.onSurface
    }
    // Only rows with a detail are clickable. Padding comes after clickable, so the touch area
    // covers the padded row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .let { if (detail != null) it.clickable(onClick = onToggle) else it }
            .padding(start = Space.s4, end = Space.s3, top = Space.s1, bottom = Space.s2),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        // The 18 dp box with a 2 dp top inset lines the icon up with the first line of the name.
        // LOCAL rows draw a smaller 8 dp dot.
        Box(
            modifier = Modifier.size(18.dp).padding(top = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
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
                    // The chevron sits at 0° when open and turns a quarter turn back when closed,
                    // over 150 ms. This state is only created for rows that have a detail text.
                    val rotation by animateFloatAsState(
                        targetValue = if (open) 0f else -90f,
                        animationSpec = tween(durationMillis = 150), label = "detail",
                    )
                    LvIcon(R.drawable.ic_ms_expand_more, tint = colors.onSurfaceVariant, size = 18.dp,
                        modifier = Modifier.graphicsLayer { rotationZ = rotation })
                }
            }
            // The meaning line is skipped for LOCAL rows and when it equals the name, so the same
            // text never appears twice.
            if (row.direction != HandshakeTimeline.Direction.LOCAL && row.meaning != row.name) {
                Text(
                    row.meaning,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (row.failed) colors.error else colors.onSurfaceVariant,
                )
            }
            row.reply?.let { reply ->
                val ok = reply.status == "200"
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    LvIcon(
                        if (ok) R.drawable.ic_ms_check_circle_fill else R.drawable.ic_ms_cancel_fill,
                        tint = if (ok) ext.success else colors.error, size = 14.dp,
                    )
                    // A reply meaning, when present, wins. Without one, a success shows the
                    // localized OK text and a failure shows its raw status.
                    Text(
                        reply.meaning ?: if (ok) tr("home.log.reply_ok") else reply.status,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = if (ok) colors.onSurfaceVariant else colors.error,
                        modifier = Modifier.weight(1f),
                    )
                    // Latency is shown for every reply, failed ones included.
                    Text("${reply.latencyMillis} ms",
                        style = LavenderCode.medium, color = colors.onSurfaceVariant)
                }
            }
            if (row.chips.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = Space.s1),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Text and container colors come from the same tone, so each case pairs a
                    // container with its matching on-color.
                    row.chips.forEach { chip ->
                        LvChip(
                            label = chip.label,
                            textColor = when (chip.tone) {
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
            // This checks detail as well as open, so an open flag on a row without detail shows
            // nothing.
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
