/*
 * Turns a GlyphState into a glyph. StateGlyph picks a theme colour for each state and passes it to
 * FlowGlyph, which picks a still drawable for each state or, for ACTIVE, draws a looping layer
 * through RenderThreadLoop.
 */
package com.evvelin.xcertplay.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.theme.Lavender

/** A state's glyph in its own colour: a spinner while ACTIVE, a still icon otherwise. */
@Composable
fun StateGlyph(state: GlyphState, size: Dp) {
    val c = MaterialTheme.colorScheme
    val color = when (state) {
        GlyphState.IDLE -> c.outline
        GlyphState.ACTIVE -> c.primary
        GlyphState.DONE -> Lavender.extended.success
        GlyphState.FAILED -> c.error
        // SKIPPED uses the outline colour at half alpha, so it reads fainter than IDLE, which uses
        // that same colour at full strength.
        GlyphState.SKIPPED -> c.outline.copy(alpha = 0.5f)
    }
    FlowGlyph(state, color, size)
}

/** [StateGlyph] in one given colour; the shape alone tells the states apart. */
@Composable
fun FlowGlyph(state: GlyphState, color: Color, size: Dp = 40.dp) {
    val icon = when (state) {
        GlyphState.IDLE -> R.drawable.ic_ms_pending
        GlyphState.DONE -> R.drawable.ic_ms_check_circle_fill
        GlyphState.FAILED -> R.drawable.ic_ms_error_fill
        GlyphState.SKIPPED -> R.drawable.ic_ms_radio_button_unchecked
        // ACTIVE draws the loop and returns early, so LvIcon below runs only for the four still
        // states. Because this branch ends in return, the when still evaluates to a drawable id.
        GlyphState.ACTIVE -> {
            RenderThreadLoop(listOf(LoopLayer(R.drawable.avd_glyph_spin, color)), Modifier.size(size))
            return
        }
    }
    LvIcon(icon, tint = color, size = size)
}
