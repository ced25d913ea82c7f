package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ui.components.GlyphState
import com.evvelin.xcertplay.ui.components.StateGlyph
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Space

@Composable
private fun SingleChoiceSegmentedButtonRowScope.LogPanelSegments(
    selected: MutableState<LogView>,
    scheme: ColorScheme,
) {
    val items = listOf(
        LogView.EXCHANGE to tr("home.log.exchange"),
        LogView.DEBUG to tr("home.log.debug"),
    )
    // The list order sets each segment's position, and itemShape rounds only the outer corners of
    // the first and last segments.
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
            // 不显示勾选图标,选中态只由容器色表达。
            icon = {},
        ) {
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun ExchangeList(timeline: HandshakeTimeline?, revision: Int, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    // The remembered state below is skipped here and is created fresh once groups arrive.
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
    // 展开状态按 timeline 自动重置(新会话时最近一组自动展开)。
    val expanded = remember(timeline) { mutableStateMapOf<Int, Boolean>() }
    // Keyed by timeline like expanded, so a new timeline starts with an empty map.
    val insertedGroups = remember(timeline) { mutableStateMapOf<Int, String>() }
    val listItems = buildList {
        // An explicit entry in expanded overrides the default. Keys are group indices, so both
        // maps assume groups are only appended, never reordered.
        timeline.groups.forEachIndexed { g, group ->
            // 最近一组与未完成的组默认展开;完成的旧组折叠。
            val isOpen = expanded[g] ?: (group.state != HandshakeTimeline.State.DONE ||
                group == timeline.latestGroup)
            // The header carries the resolved isOpen, so a toggle flips what is on screen. A
            // latest DONE group with no map entry shows open, and the first tap stores false.
            add(ExchangeItem.Header(group, g, isOpen))
            // A collapsed group adds only its header row.
            if (isOpen) group.rows.forEach { add(ExchangeItem.Entry(it)) }
        }
    }
    val listState = rememberLazyListState()
    FollowLatest(listState, revision, listItems.size)
    LazyColumn(modifier = modifier, state = listState) {
        // Entry keys combine headerText and tMs, so they must be unique across all expanded
        // groups, because LazyColumn rejects duplicate keys. Headers key on the group index, which
        // stays stable while groups are appended.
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
                    group = item.group,
                    groupIndex = item.index,
                    isLatest = item.group == timeline.latestGroup,
                    isExpanded = item.isExpanded,
                    insertedState = insertedGroups,
                    onToggle = { expanded[item.index] = !item.isExpanded },
                    modifier = Modifier.animateItem(fadeInSpec = null),
                )
                is ExchangeItem.Entry -> ExchangeRow(
                    row = item.row,
                    modifier = Modifier.padding(horizontal = Space.s3),
                )
            }
        }
    }
}
