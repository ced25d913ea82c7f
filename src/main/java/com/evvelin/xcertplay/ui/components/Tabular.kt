package com.evvelin.xcertplay.ui.components

import androidx.compose.ui.text.TextStyle

/** This style with tabular (fixed-width) figures, so changing numbers do not shift the text. */
val TextStyle.tabular: TextStyle
    get() = copy(fontFeatureSettings = "tnum")
