/*
 * Draws a capsule-shaped status badge. The kind selects a pair of container and content colours,
 * taken from the Material scheme or from the extended Lavender palette, and the Surface, icon and
 * text all use that content colour.
 */
package com.evvelin.xcertplay.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.ui.theme.Lavender
import com.evvelin.xcertplay.ui.theme.Space

/** A rounded pill: icon and text on the container colour of [kind]. */
@Composable
fun StatusPill(kind: PillKind, @DrawableRes leadingIcon: Int, text: String) {
    val c = MaterialTheme.colorScheme
    val ext = Lavender.extended
    // The pair is destructured into container and content. INFO takes the strong primary/onPrimary
    // pair, while every other kind takes a container tone or a surface tone.
    val (container, content) = when (kind) {
        PillKind.OK -> ext.successContainer to ext.onSuccessContainer
        PillKind.INFO -> c.primary to c.onPrimary
        PillKind.WARN -> ext.warningContainer to ext.onWarningContainer
        PillKind.ERR -> c.errorContainer to c.onErrorContainer
        PillKind.IDLE -> c.surfaceContainerLowest to c.onSurfaceVariant
    }
    // contentColor on the Surface becomes the local content colour, which the Text below inherits
    // because it sets no colour of its own. The icon gets the same colour as an explicit tint.
    Surface(shape = CircleShape, color = container, contentColor = content) {
        // Padding is uneven: Space.s2 before the icon and Space.s3 after the text, with Space.s1
        // above and below.
        Row(
            modifier = Modifier.padding(start = Space.s2, end = Space.s3, top = Space.s1, bottom = Space.s1),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LvIcon(leadingIcon, tint = content, size = 16.dp)
            // One line with an ellipsis keeps the pill at a single capsule height however long the
            // text is.
            Text(text, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
