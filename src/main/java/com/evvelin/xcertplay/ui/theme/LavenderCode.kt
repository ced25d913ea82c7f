package com.evvelin.xcertplay.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Monospaced styles for codes, durations and log text. */
object LavenderCode {
    val medium = TextStyle(
        fontFamily = LavenderMono,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}
