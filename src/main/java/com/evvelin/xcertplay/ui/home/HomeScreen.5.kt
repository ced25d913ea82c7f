package com.evvelin.xcertplay.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.HandshakeTimeline
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.ui.components.LoopLayer
import com.evvelin.xcertplay.ui.components.LvIcon
import com.evvelin.xcertplay.ui.components.PillKind
import com.evvelin.xcertplay.ui.components.RenderThreadLoop
import com.evvelin.xcertplay.ui.components.StatusPill
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Space

@Composable
private fun PhaseNode(
  kind: HandshakeTimeline.PhaseKind,
  state: HandshakeTimeline.State,
  failed: Boolean,
  size: Dp,
  label: String,
) {
  val clr = MaterialTheme.colorScheme
  // ACTIVE animates only while the timeline has not failed. ACTIVE with failed set falls through
  // to the static ACTIVE style below, so a failed run never keeps pulsing.
  if (state == HandshakeTimeline.State.ACTIVE && !failed) {
    // The loop is required at 106% of the node (40dp gives 42.4dp), so the ring may spill past the
    // Box bounds rather than being shrunk to fit.
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
      // Pulsing disc and ring, tinted with theme colours.
      RenderThreadLoop(
        layers = listOf(
          LoopLayer(R.drawable.avd_phase_pulse_disc, clr.surfaceContainerLowest),
          LoopLayer(R.drawable.avd_phase_pulse_ring, clr.primary),
        ),
        modifier = Modifier.requiredSize(size * 1.06f),
      )
      LvIcon(
        res = phaseIcon(kind),
        tint = clr.primary,
        size = size * 0.56f,
        contentDescription = label,
      )
    }
    // Returning here keeps the static node from drawing on top of the animated one.
    return
  }
  val (node, ink, ring) = when (state) {
    HandshakeTimeline.State.DONE -> Triple(clr.primary, clr.onPrimary, Color.Transparent)
    // Reached only when failed is true: a still ring in place of the pulse.
    HandshakeTimeline.State.ACTIVE -> Triple(clr.surfaceContainerLowest, clr.primary, clr.primary)
    HandshakeTimeline.State.FAILED -> Triple(clr.error, clr.onError, Color.Transparent)
    HandshakeTimeline.State.SKIPPED ->
      Triple(Color.Transparent, clr.onPrimaryContainer.copy(alpha = 0.38f),
             clr.onPrimaryContainer.copy(alpha = 0.24f))
    HandshakeTimeline.State.IDLE ->
      Triple(clr.onPrimaryContainer.copy(alpha = 0.08f), clr.onPrimaryContainer.copy(alpha = 0.56f), Color.Transparent)
  }
  // A transparent ring gets a 0dp border, so borderless states keep the full disc size.
  Box(
    modifier = Modifier
      .size(size)
      .clip(CircleShape)
      .background(node)
      .border(if (ring == Color.Transparent) 0.dp else 2.dp, ring, CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    LvIcon(res = phaseIcon(kind), tint = ink, size = size * 0.56f, contentDescription = label)
  }
}

/** One pill per link · 每条协议一枚状态丸（着色 = 颜色 + 图形回执，绝不只靠颜色）. */
@Composable
private fun LinkPills(timeline: HandshakeTimeline, revision: Int) {
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(Space.s2),
    verticalArrangement = Arrangement.spacedBy(Space.s2),
  ) {
    // State words are looked up by the lowercase enum name, e.g. ENCRYPTED reads
    // "link.state.encrypted".
    timeline.links.forEach { link ->
      val kind = when (link.state) {
        HandshakeTimeline.LinkState.UP, HandshakeTimeline.LinkState.ENCRYPTED -> PillKind.OK
        HandshakeTimeline.LinkState.LISTENING, HandshakeTimeline.LinkState.CONNECTING -> PillKind.INFO
        HandshakeTimeline.LinkState.FAILED -> PillKind.ERR
        HandshakeTimeline.LinkState.OFF, HandshakeTimeline.LinkState.RELEASED -> PillKind.IDLE
      }
      // ENCRYPTED swaps in a lock so the state reads by shape as well as colour.
      val stateIcon = if (link.state == HandshakeTimeline.LinkState.ENCRYPTED) {
        R.drawable.ic_ms_lock
      } else {
        linkIcon(link.kind)
      }
      // State word picks up the AirPlay stream count · 状态词拼接 AirPlay 并发数.
      val state = tr("link.state.${link.state.name.lowercase()}")
      // The stream suffix is added only for AirPlay with a count above zero.
      val streams = if (link.kind == HandshakeTimeline.LinkKind.AIRPLAY && timeline.streamCount > 0) {
        " · " + tr("home.streams", "count" to timeline.streamCount)
      } else ""
      StatusPill(
        kind = kind,
        leadingIcon = stateIcon,
        text = "${link.label} · $state$streams",
      )
    }
  }
}
