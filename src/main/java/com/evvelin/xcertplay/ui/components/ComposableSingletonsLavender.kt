/*
 * Holds shared composable row lambdas: two that draw nothing and one that shows the translated
 * cancel label.
 */
package com.evvelin.xcertplay.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evvelin.xcertplay.ui.i18n.tr

internal object ComposableSingletonsLavender {
  /**
   * Draws nothing and can fill a row slot that needs no content.
   */
  val emptyRowContent: @Composable RowScope.() -> Unit = {}
  val otherEmptyRowContent: @Composable RowScope.() -> Unit = {}
  /**
   * The object creates this lambda once, so every caller gets the same instance.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(tr("common.cancel"), style = MaterialTheme.typography.labelLarge)
  }
}
