/*
 * Renders one row of a log view and takes all of its colours from the level through logColors,
 * which reads the Material colour scheme and the extended Lavender palette. The time and the level
 * code use the LavenderCode medium style, while the message keeps the inherited style.
 */
package com.evvelin.xcertplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.ui.theme.Lavender
import com.evvelin.xcertplay.ui.theme.LavenderCode
import com.evvelin.xcertplay.ui.theme.Space

/**
 * One log entry: time, level code and message. The message takes the surrounding text style
 * (LocalTextStyle), so a caller picks its face.
 */
@Composable
fun LogLine(time: String, level: LogLevel, message: String) {
    val colors = logColors(level)
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.background)
            .padding(horizontal = Space.s3, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Text(time, style = LavenderCode.medium, color = colors.stamp)
        Text(level.code, style = LavenderCode.medium, color = colors.level)
        // Weight 1 gives the message all the width left after the time and the code, so a long
        // message wraps inside the row and the two stamps stay at their natural width.
        Text(message, color = colors.text, modifier = Modifier.weight(1f))
    }
}

/** Errors get a tinted background; every level has its own code colour. */
@Composable
private fun logColors(level: LogLevel): LogColors {
    val c = MaterialTheme.colorScheme
    val ext = Lavender.extended
    // Only ERROR tints the background, using the error container at half alpha. DEBUG text is
    // dimmed to onSurfaceVariant, and the time stamp uses that same dim colour at every level.
    return LogColors(
        background = if (level == LogLevel.ERROR) c.errorContainer.copy(alpha = 0.5f) else Color.Transparent,
        text = if (level == LogLevel.DEBUG) c.onSurfaceVariant else c.onSurface,
        level = when (level) {
            // This when is an expression over LogLevel, so it must be exhaustive: a new level
            // added without a branch here fails to compile.
            LogLevel.DEBUG -> c.outline
            LogLevel.INFO -> c.primary
            LogLevel.OK -> ext.success
            LogLevel.WARN -> ext.warning
            LogLevel.ERROR -> c.error
        },
        stamp = c.onSurfaceVariant,
    )
}
