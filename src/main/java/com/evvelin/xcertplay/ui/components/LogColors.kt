package com.evvelin.xcertplay.ui.components

import androidx.compose.ui.graphics.Color

/** Colors used to draw one log entry. */
internal data class LogColors(
    val background: Color,
    val text: Color,
    val level: Color,
    val stamp: Color,
)
