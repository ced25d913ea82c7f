/*
 * Draws a compact one-line text label on a rounded-rectangle fill, where the caller either gives
 * each colour or takes the theme's neutral default.
 */
package com.evvelin.xcertplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Space

/** A small label chip; null colours fall back to the neutral surface pair. */
@Composable
fun LvChip(label: String, textColor: Color?, containerColor: Color?) {
    val c = MaterialTheme.colorScheme
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // so the spacing sits inside the coloured area.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(Radius.sm))
            .background(containerColor ?: c.surfaceContainerHighest)
            .padding(horizontal = Space.s2, vertical = 2.dp),
        color = textColor ?: c.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}
