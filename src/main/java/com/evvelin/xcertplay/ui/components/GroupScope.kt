package com.evvelin.xcertplay.ui.components

import androidx.compose.runtime.Composable

/** DSL collector for the rows declared inside a group. */
public class GroupScope {
  internal val rows: MutableList<@Composable () -> Unit> = ArrayList()

  public fun row(content: @Composable () -> Unit) {
    // Rows keep call order; adding the same content twice keeps both.
    rows.add(content)
  }
}
