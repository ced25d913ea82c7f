package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.ScreenLogLine
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.components.LvIcon
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Space

/**
 * Log card with a header row and one list below it. The list shows either the handshake exchange
 * timeline or the debug log lines.
 */
@Composable
private fun LogPanel(
    timeline: HandshakeTimeline,
    revision: Int,
    debugLogs: Boolean,
    logLines: List<ScreenLogLine>,
    modifier: Modifier,
) {
    val c = MaterialTheme.colorScheme
    var view by androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf(if (debugLogs) LogView.DEBUG else LogView.EXCHANGE)
    }
    // Follow the debug-logging switch whenever it changes.
    LaunchedEffect(debugLogs) { view = if (debugLogs) LogView.DEBUG else LogView.EXCHANGE }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(Radius.lg),
        color = c.surfaceContainerLowest,
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(start = Space.s4, top = Space.s2, end = Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LvIcon(
                    R.drawable.ic_ms_receipt_long,
                    size = 20.dp,
                    tint = c.primary,
                )
                Text(
                    tr("home.log.title"),
                    style = MaterialTheme.typography.titleSmall,
                    color = c.primary,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = Space.s2),
                )
                // The toggle only appears while debug logging is on. Otherwise the panel only ever
                // shows the exchange list.
                if (debugLogs) {
                    SingleChoiceSegmentedButtonRow(Modifier.height(36.dp)) {
                        val options = listOf(
                            LogView.EXCHANGE to tr("home.log.exchange"),
                            LogView.DEBUG to tr("home.log.debug"),
                        )
                        // itemShape(index, count) rounds only the outer ends of the first and last
                        // segments. The order of options therefore sets which end each segment
                        // sits at.
                        options.forEachIndexed { index, (option, label) ->
                            SegmentedButton(
                                selected = view == option,
                                onClick = { view = option },
                                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                                colors = SegmentedButtonDefaults.colors(activeContainerColor = c.primaryContainer),
                            ) {
                                Text(label)
                            }
                        }
                    }
                }
            }
            // The debugLogs check is still needed here. A saved view can be DEBUG while the switch
            // is already off, and the effect above only resets it after this composition. Without
            // the check the debug list would flash for a frame.
            if (view == LogView.DEBUG && debugLogs) {
                // weight(1f) lets the list fill the height left below the header.
                DebugLogList(logLines, Modifier.weight(1f).fillMaxWidth())
            } else {
                ExchangeList(timeline, revision, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}
