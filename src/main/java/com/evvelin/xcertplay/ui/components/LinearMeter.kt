/*
 * Draws a thin, rounded progress bar from two stacked boxes: a full-width track clipped to a
 * capsule, and an inner box whose width is a share of that track.
 */
package com.evvelin.xcertplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A 6 dp progress bar: the track in [color], the done [fraction] (0..1) in the primary colour. */
@Composable
fun LinearMeter(fraction: Float, color: Color) {
    Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(color)) {
        // The fraction is clamped first, so 1.4 draws a full bar and -0.2 an empty one; the inner
        // box is clipped again so its own right end stays rounded.
        Box(
            Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight()
                .clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        )
    }
}
