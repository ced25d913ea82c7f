/*
 * Pairs an animated vector drawable resource id with the color that tints it.
 */
package com.evvelin.xcertplay.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

data class LoopLayer(
    @param:DrawableRes val drawable: Int,
    val tint: Color,
)
