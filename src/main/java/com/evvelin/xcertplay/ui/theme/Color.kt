/*
 * Colour constants for Theme.kt, each family named by tone number. The light and dark schemes take
 * different tones of the same family for the same role, for example Lavender40 as the light
 * primary and Lavender80 as the dark one.
 */
package com.evvelin.xcertplay.ui.theme

import androidx.compose.ui.graphics.Color

// Lavender primaries, light (40) and dark (80) tones.
val Lavender10 = Color(0xFF21005D)
val Lavender40 = Color(0xFF6750A4)
val Lavender30 = Color(0xFF4F378B)
val Lavender80 = Color(0xFFD0BCFF)
/**
 * Lavender90 is the light primaryContainer and the dark onPrimaryContainer; container and
 * on-container tones trade places between the two themes.
 */
val Lavender90 = Color(0xFFEADDFF)
val Lavender20 = Color(0xFF381E72)

// Muted secondaries.
val Heather10 = Color(0xFF1D192B)
val Heather20 = Color(0xFF332D41)
val Heather30 = Color(0xFF4A4458)
val Heather40 = Color(0xFF625B71)
val Heather80 = Color(0xFFCCC2DC)
val Heather90 = Color(0xFFE8DEF8)

// Rose tertiaries.
val Rose10 = Color(0xFF31111D)
val Rose20 = Color(0xFF492532)
val Rose30 = Color(0xFF633B48)
val Rose40 = Color(0xFF7D5260)
val Rose80 = Color(0xFFEFB8C8)
val Rose90 = Color(0xFFFFD8E4)

// Errors.
val Crimson500 = Color(0xFFC62848)
val Crimson10 = Color(0xFF410E0B)
val Crimson20 = Color(0xFF601410)
val Crimson30 = Color(0xFF8C1D18)
val Crimson40 = Color(0xFFB3261E)
val Crimson80 = Color(0xFFF2B8B5)
val Crimson90 = Color(0xFFF9DEDC)

// Success.
val Mint400 = Color(0xFF2BA67A)
val Mint10 = Color(0xFF002114)
val Mint30 = Color(0xFF005236)
val Mint40 = Color(0xFF006C49)
val Mint80 = Color(0xFF6DDBA8)
val Mint90 = Color(0xFF8AF8C3)

// Warnings.
val Amber10 = Color(0xFF281900)
/**
 * Amber30 serves as the dark theme's warning container.
 */
val Amber30 = Color(0xFF5F4100)
val Amber40 = Color(0xFF7D5700)
val Amber80 = Color(0xFFF8BD48)
val Amber90 = Color(0xFFFFDEA8)

// Neutral surfaces, lightest to darkest.
val Mist98 = Color(0xFFFEF7FF)
val Mist96 = Color(0xFFF7F2FA)
val Mist94 = Color(0xFFF3EDF7)
val Mist92 = Color(0xFFECE6F0)
val Mist90 = Color(0xFFE6E0E9)
val Mist80 = Color(0xFFCAC4D0)
val Mist50 = Color(0xFF79747E)
val Mist30 = Color(0xFF49454F)
val Mist60 = Color(0xFF938F99)
/**
 * Night tones get lighter as the number rises: the dark scheme uses Night4 for its lowest surface
 * container and Night22 for its highest.
 */
val Night22 = Color(0xFF36343B)
val Night17 = Color(0xFF2B2930)
val Night12 = Color(0xFF211F26)
val Night10 = Color(0xFF1D1B20)
val Night6 = Color(0xFF141218)
val Night4 = Color(0xFF0F0D13)
