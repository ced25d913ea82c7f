package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evvelin.xcertplay.ui.theme.Space

// Composable lambdas of the home screen that capture nothing, created once.
object ComposableSingletons {
    /**
     * Home screen lambdas, built once; two are identical Space.s3 spacers.
     */
    object HomeScreen {
        /**
         * Content that draws nothing.
         */
        val emptyContent: @Composable () -> Unit = {}

        val itemSpacer: @Composable LazyItemScope.() -> Unit =
            { Spacer(modifier = Modifier.height(Space.s3)) }

        val otherItemSpacer: @Composable LazyItemScope.() -> Unit =
            { Spacer(modifier = Modifier.height(Space.s3)) }
    }
}
