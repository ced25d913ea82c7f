/*
 * Lays out a fixed-height header row in which the title takes all the space that the caller's
 * action slot leaves free.
 */
package com.evvelin.xcertplay.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.ui.theme.Space

/** A 56 dp bar: the title on the left, [actions] on the right. */
@Composable
fun SmallTopBar(title: String, actions: @Composable RowScope.() -> Unit) {
    // Padding is Space.s4 at the start and Space.s2 at the end, and the same s2 gap separates the
    // title from each action.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(start = Space.s4, end = Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 hands the title whatever width the actions leave; one line with Ellipsis cuts a
        // long title short instead of wrapping it inside the 56 dp height.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Actions run with RowScope as their receiver, so they can use weight or align themselves.
        actions()
    }
}
