package com.evvelin.xcertplay.ui.home

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline

/**
 * Keys must be unique across entries and the trailing "end" item, as lazy lists reject duplicate
 * keys.
 */
private fun LazyListScope.buildExchangeItems(
    items: List<ExchangeItem>,
    timeline: HandshakeTimeline,
    expandedGroups: SnapshotStateMap<Int, Boolean>,
    expandedRows: SnapshotStateMap<Int, Boolean>,
) {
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
                    endedAtMillis = entry.group.takeIf {
                        // A duration is shown only for finished groups with a recorded end.
                        it.state == HandshakeTimeline.State.DONE && it.endedAtMillis > 0L
                    }?.let { it.endedAtMillis - it.startedAtMillis },
                    expanded = entry.expanded,
                    onToggle = { expandedGroups.toggleGroup(entry.index, entry.expanded) },
                )

                is ExchangeItem.Entry -> ExchangeRow(
                    row = entry.row,
                    revision = entry.row.revision,
                    selected = expandedRows[entry.row.id] == true,
                    onToggle = { expandedRows.toggleRow(entry.row.id) },
                )
            }
        }
    }
    item(key = "end") { Spacer(Modifier.height(76.dp)) }
}

/**
 * Stores the inverse of the shown state, which also covers groups not yet in the map.
 */
private fun SnapshotStateMap<Int, Boolean>.toggleGroup(index: Int, expanded: Boolean) {
    this[index] = !expanded
}

private fun SnapshotStateMap<Int, Boolean>.toggleRow(id: Int) {
    // A missing id reads as collapsed, so the first toggle expands the row.
    this[id] = this[id] != true
}

@Composable
private fun FollowLatest(state: LazyListState, revision: Int, count: Int) {
    var followLatest by remember { mutableStateOf(true) }
    // Set while scrolling programmatically, so that these scrolls don't change followLatest.
    val followLatestAuto = remember { booleanArrayOf(false) }
    val atBottom by remember(state) {
        derivedStateOf {
            val layout = state.layoutInfo
            val last = layout.visibleItemsInfo.lastOrNull()
            // No visible items counts as being at the bottom.
            last == null || last.index >= layout.totalItemsCount - 2
        }
    }
    LaunchedEffect(state.isScrollInProgress) {
        // A user scroll that stops near the bottom resumes following; one that stops higher pauses
        // it.
        if (!state.isScrollInProgress && !followLatestAuto[0]) {
            followLatest = atBottom
        }
    }
    LaunchedEffect(revision, count) {
        if (!followLatest || count <= 0) return@LaunchedEffect
        followLatestAuto[0] = true
        try {
            // Jump close to the end at once, then animate only the last half viewport.
            var distance = state.distanceToEnd()
            // Only the last half viewport is animated; e.g. with a 1000 px viewport and 3000 px
            // left, it jumps 2500 px and animates 500 px.
            val tailBias = state.layoutInfo.viewportSize.height * 0.5f
            if (distance > tailBias) {
                state.scrollBy(distance - tailBias)
                distance = tailBias
            }
            if (distance > 0f) state.animateScrollBy(distance, tween(180, easing = FastOutSlowInEasing))
            state.scrollToItem(count)
        } finally {
            // Reset in finally, so a scroll cancelled by a newer revision or count doesn't leave
            // user scrolls ignored.
            followLatestAuto[0] = false
        }
    }
}
