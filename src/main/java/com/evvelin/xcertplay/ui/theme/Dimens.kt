package com.evvelin.xcertplay.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing steps, from 4 dp up; [marginCompact] is the stage margin of a compact window. */
object Space {
    val s1 = 4.dp
    val s2 = 8.dp
    val s3 = 12.dp
    val s4 = 16.dp
    val s5 = 20.dp
    val s6 = 24.dp
    val marginCompact = 16.dp
}

/** Corner radii, from the smallest [s] to the card's [xl]. */
object Radius {
    val s = 6.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 28.dp
}

object Size {
    val iconMd = 20.dp
}
