package com.evvelin.xcertplay.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Inherited group content color; null when none is provided. */
public val LocalGroupColor: ProvidableCompositionLocal<Color?> = compositionLocalOf { null }
