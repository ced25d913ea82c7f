/*
 * Tests whether a uiMode bit field has its night-mode bits set to yes.
 */
package com.evvelin.xcertplay

import android.content.res.Configuration

fun isDarkMode(uiMode: Int): Boolean =
    (uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
