/*
 * Turns Color.kt's tones into a light and a dark Material colour scheme, plus matching
 * ExtendedColors for warning and success. LavenderTheme installs one of each pair from a single
 * darkTheme flag, so the Material scheme and the extended set always agree. The scheme reaches
 * content through MaterialTheme; the extended set travels in a composition local that
 * Lavender.extended reads.
 */
package com.evvelin.xcertplay.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Status colours that Material's scheme lacks; each container pairs with its on-colour. */
@Immutable
data class ExtendedColors(
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val success: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
)

private val LightExtended = ExtendedColors(
    warning = Amber40,
    warningContainer = Amber90,
    onWarningContainer = Amber10,
    success = Mint40,
    successContainer = Mint90,
    onSuccessContainer = Mint10,
)

private val DarkExtended = ExtendedColors(
    warning = Amber80,
    warningContainer = Amber30,
    onWarningContainer = Amber90,
    success = Mint80,
    successContainer = Mint30,
    onSuccessContainer = Mint90,
)

/**
 * A static local recomposes everything under its provider when the value changes, which here
 * happens only with darkTheme. Its default gives light colours to any read made outside a
 * LavenderTheme.
 */
private val LocalExtendedColors = staticCompositionLocalOf { LightExtended }

object Lavender {
    /** The extended colours of the enclosing [LavenderTheme]. */
    val extended: ExtendedColors
        /**
         * ReadOnlyComposable fits because the getter only reads the local and emits nothing.
         */
        @Composable @ReadOnlyComposable get() = LocalExtendedColors.current
}

/**
 * Light roles use tone 40, containers tone 90 and on-containers tone 10; surface containers climb
 * from white at lowest to Mist90 at highest.
 */
private val LightColors = lightColorScheme(
    primary = Lavender40,
    onPrimary = Color.White,
    primaryContainer = Lavender90,
    onPrimaryContainer = Lavender10,
    secondary = Heather40,
    onSecondary = Color.White,
    secondaryContainer = Heather90,
    onSecondaryContainer = Heather10,
    tertiary = Rose40,
    onTertiary = Color.White,
    tertiaryContainer = Rose90,
    onTertiaryContainer = Rose10,
    error = Crimson40,
    onError = Color.White,
    errorContainer = Crimson90,
    onErrorContainer = Crimson10,
    background = Mist98,
    onBackground = Night10,
    surface = Mist98,
    onSurface = Night10,
    surfaceVariant = Mist90,
    onSurfaceVariant = Mist30,
    outline = Mist50,
    outlineVariant = Mist80,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Mist96,
    surfaceContainer = Mist94,
    surfaceContainerHigh = Mist92,
    surfaceContainerHighest = Mist90,
)

/**
 * The dark scheme flips the ladder: tone 80 for roles, 20 on them, 30 for containers and 90 on
 * containers, with surfaces running from Night4 to Night22.
 */
private val DarkColors = darkColorScheme(
    primary = Lavender80,
    onPrimary = Lavender20,
    primaryContainer = Lavender30,
    onPrimaryContainer = Lavender90,
    secondary = Heather80,
    onSecondary = Heather20,
    secondaryContainer = Heather30,
    onSecondaryContainer = Heather90,
    tertiary = Rose80,
    onTertiary = Rose20,
    tertiaryContainer = Rose30,
    onTertiaryContainer = Rose90,
    error = Crimson80,
    onError = Crimson20,
    errorContainer = Crimson30,
    onErrorContainer = Crimson90,
    background = Night6,
    onBackground = Mist90,
    surface = Night6,
    onSurface = Mist90,
    surfaceVariant = Mist30,
    onSurfaceVariant = Mist80,
    outline = Mist60,
    outlineVariant = Mist30,
    surfaceContainerLowest = Night4,
    surfaceContainerLow = Night10,
    surfaceContainer = Night12,
    surfaceContainerHigh = Night17,
    surfaceContainerHighest = Night22,
)

/** The app's Material theme; the caller decides [darkTheme] (e.g. from `isDarkMode(uiMode)`). */
@Composable
fun LavenderTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The provider wraps MaterialTheme so the content sees both the Material scheme and the
    // extended colours.
    CompositionLocalProvider(LocalExtendedColors provides if (darkTheme) DarkExtended else LightExtended) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = Typography,
            content = content,
        )
    }
}
