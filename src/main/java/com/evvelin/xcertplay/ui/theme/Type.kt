/*
 * Builds the app's Material 3 type scale from bundled font resources. Two font families are
 * declared from font resources. Each of the fifteen Typography roles is then produced by the
 * private style helper from a size, a line height, a weight and a letter spacing. Every role here
 * takes the sans family through that helper's default argument.
 */
package com.evvelin.xcertplay.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.evvelin.xcertplay.host.R

/**
 * Only the Normal and SemiBold weights are bundled, so a request for another weight is served from
 * one of these two files.
 */
val LavenderSans = FontFamily(
    Font(R.font.plus_jakarta_sans_regular, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans_semibold, FontWeight.SemiBold)
)
val LavenderMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium)
)

private val Regular = FontWeight.Normal
private val Semi = FontWeight.SemiBold

/**
 * Sizes and line heights are given as plain numbers, and style turns them into sp. Letter spacing
 * is passed already in sp. For example, titleMedium becomes 16 sp text on a 24 sp line, SemiBold,
 * with 0.15 sp tracking.
 */
val Typography = Typography(
    displayLarge = style(57, 64, Regular, (-0.25).sp),
    displayMedium = style(45, 52, Regular, 0.sp),
    displaySmall = style(36, 44, Regular, 0.sp),
    headlineLarge = style(32, 40, Regular, 0.sp),
    headlineMedium = style(28, 36, Regular, 0.sp),
    headlineSmall = style(24, 32, Regular, 0.sp),
    titleLarge = style(22, 28, Regular, 0.sp),
    titleMedium = style(16, 24, Semi, 0.15.sp),
    titleSmall = style(14, 20, Semi, 0.1.sp),
    bodyLarge = style(16, 24, Regular, 0.3.sp),
    bodyMedium = style(14, 20, Regular, 0.2.sp),
    bodySmall = style(12, 16, Regular, 0.3.sp),
    labelLarge = style(14, 20, Semi, 0.1.sp),
    labelMedium = style(12, 16, Semi, 0.4.sp),
    labelSmall = style(11, 16, Semi, 0.4.sp)
)

/**
 * Using sp for both size and line height makes them follow the user's font scale together.
 */
private fun style(
    size: Int,
    line: Int,
    weight: FontWeight,
    tracking: TextUnit,
    family: FontFamily = LavenderSans
) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = family,
    letterSpacing = tracking,
    lineHeight = line.sp
)
