package com.evvelin.xcertplay.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.components.LvIcon
import com.evvelin.xcertplay.ui.components.StateGlyph
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.LavenderCode
import com.evvelin.xcertplay.ui.theme.Space

// ---- 纯函数 + 小组件 -------------------------------------------------------

private fun glyphOf(state: HandshakeTimeline.State): GlyphState = when (state) {
    // As an expression, this `when` must cover every State.
    HandshakeTimeline.State.IDLE -> GlyphState.IDLE
    HandshakeTimeline.State.STARTING -> GlyphState.STARTING
    HandshakeTimeline.State.RUNNING -> GlyphState.RUNNING
    HandshakeTimeline.State.DENIED -> GlyphState.DENIED
    HandshakeTimeline.State.FAILED -> GlyphState.FAILED
    HandshakeTimeline.State.EXPIRED -> GlyphState.EXPIRED
}

/** 估算到列表末端的剩余滚动距离（像素）；没有可见项时为 0。*/
private fun distanceToEnd(state: LazyListState): Float {
    val layout = state.layoutInfo
    val visible = layout.visibleItemsInfo
    val last = visible.lastOrNull() ?: return 0f
    // Average height of the visible rows stands in for rows not yet laid out. For example, visible
    // sizes 100 and 120 give 110.
    val avgRow = visible.sumOf { it.size } / visible.size.toFloat()
    // This is zero when the last visible item is the final item, so only the overflow counts.
    val unseenBelow = layout.totalItemsCount - 1 - last.index
    // 底边距 = 最后一项底边 − 视口底边 + 下方内容；再用可见项的均行高乘不可见项数。
    val overflow = (last.offset + last.size) - layout.viewportEndOffset + layout.afterContentPadding
    // This is an estimate that assumes unseen rows match the visible average. For example, an
    // overflow of 30 with 4 unseen rows at 110 gives 470.
    return overflow + unseenBelow * avgRow
}

/**
 * 3,725,000 ms gives "1h02m" and 65,000 ms gives "1m05s". A negative input falls through to the
 * last branch and shows "0s".
 */
private fun duration(ms: Long): String {
    val d = java.time.Duration.ofMillis(ms)
    return when {
        d.toHours() > 0 -> "%dh%02dm".format(d.toHours(), d.toMinutes() % 60)
        d.toMinutes() > 0 -> "%dm%02ds".format(d.toMinutes(), d.seconds % 60)
        else -> "%ds".format(d.seconds.coerceAtLeast(0))
    }
}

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
    // The chevron rests at 0° when expanded and turns −90° when collapsed, animating over 150 ms.
    val chevron by animateFloatAsState(targetValue = if (expanded) 0f else -90f, animationSpec = tween(150), label = "chevron")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .heightIn(min = 48.dp)
            .padding(start = Space.S4, top = Space.S2, end = Space.S3, bottom = Space.S1),
        horizontalArrangement = Arrangement.spacedBy(Space.S3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StateGlyph(state = glyphOf(state), size = 18.dp)
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = colors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // When tagIcon yields null, no icon is drawn and the row keeps its layout.
        tagIcon(tag)?.let { LvIcon(icon = it, size = 16.dp, tint = colors.onSurfaceVariant) }
        if (durationMillis != null) {
            Text(
                text = duration(durationMillis),
                style = LavenderCode.medium,
                color = colors.onSurfaceVariant,
            )
        }
        LvIcon(
            icon = R.drawable.ic_ms_expand_more,
            tint = colors.onSurfaceVariant,
            size = 20.dp,
            contentDescription = if (expanded) tr("home.log.collapse") else tr("home.log.expand"),
            modifier = Modifier.graphicsLayer { rotationZ = chevron },
        )
    }
}
