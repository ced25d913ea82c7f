/*
 * Builds the main settings page together with the building blocks that other settings pages reuse.
 * SettingsScreen reads one CarPlaySettings snapshot and sends each change back, either to a
 * dedicated host handler or through host.updateSettings with a copied settings object. A page is a
 * SettingsPage, which holds a top bar over a scrolling column. Inside it, each SettingsGroup
 * collects its rows through a GroupScope and then composes them. The rows come as switch, choice,
 * action, value and text-field composables.
 */
package com.evvelin.xcertplay.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlaySettings
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.orchestration.MfiTarget
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.ui.components.GroupScope
import com.evvelin.xcertplay.ui.components.LocalGroupColor
import com.evvelin.xcertplay.ui.components.LvIcon
import com.evvelin.xcertplay.ui.components.SmallTopBar
import com.evvelin.xcertplay.ui.components.tabular
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.Radius
import com.evvelin.xcertplay.ui.theme.Space

/** Web display sizes offered; each passes [com.evvelin.xcertplay.CarPlayWebDisplayConfig]'s checks. */
private val WEB_DISPLAY_SIZES = listOf(1280 to 720, 1920 to 1080, 800 to 480)
/**
 * Display scales are stored in tenths, so 15 means 1.5.
 */
private val DISPLAY_SCALES = listOf(10, 12, 15, 20)

/** Every setting of the app; each change persists and takes effect through the activity. */
@Composable
fun SettingsScreen(host: CarPlayHostActivity, settings: CarPlaySettings) {
    // Back works by assigning HOME to host.screen.
    SettingsPage(tr("settings.title"), onBack = { host.screen = CarPlayHostActivity.Screen.HOME }) {
        SettingsGroup(tr("settings.group.connection")) {
            // Method references pass the new value straight to the host handler, which is
            // responsible for storing it.
            row { SwitchRow(tr("settings.wireless"), settings.wireless, onChange = host::onWirelessChanged) }
            row {
                // The options are every WirelessHotspotMode entry, each labelled by its label
                // property.
                ChoiceRow(tr("settings.hotspot_mode"), WirelessHotspotMode.entries, settings.hotspotMode, { it.label }, host::onHotspotModeSelected)
            }
            // The SSID and passphrase fields are composed only while the stored mode is MANUAL.
            if (settings.hotspotMode == WirelessHotspotMode.MANUAL) {
                row {
                    // The field shows the value held in settings and keeps no text of its own, so
                    // each keystroke must round-trip through updateSettings before it appears.
                    FieldRow(tr("settings.hotspot_ssid"), settings.manualHotspotSsid, secret = false) { value ->
                        host.updateSettings { it.copy(manualHotspotSsid = value) }
                    }
                }
                row {
                    // secret = true masks the text and asks for a password keyboard.
                    FieldRow(tr("settings.hotspot_passphrase"), settings.manualHotspotPassphrase, secret = true) { value ->
                        host.updateSettings { it.copy(manualHotspotPassphrase = value) }
                    }
                }
            }
            // The MfiTarget choice goes to its host handler rather than through a plain settings
            // copy.
            row { ChoiceRow(tr("settings.mfi_target"), MfiTarget.entries, settings.mfiTarget, { it.label }, host::onMfiTargetSelected) }
            row { ActionRow(tr("settings.reconnect"), tr("settings.reconnect.action"), host::reconnectManually) }
        }
        SettingsGroup(tr("settings.group.video")) {
            row { SwitchRow(tr("settings.hevc"), settings.hevc, onChange = host::onHevcChanged) }
            row { SwitchRow(tr("settings.hevc_software_decoder"), settings.hevcSoftwareDecoder, onChange = host::onHevcSoftwareDecoderChanged) }
            row {
                // Tenths are formatted with integer division and remainder, so 15 gives 1.5× and
                // 20 gives 2.0×.
                ChoiceRow(tr("settings.display_scale"), DISPLAY_SCALES, settings.displayScaleTenths, { "${it / 10}.${it % 10}×" }) { scale ->
                    host.updateSettings { it.copy(displayScaleTenths = scale) }
                }
            }
        }
        SettingsGroup(tr("settings.group.audio")) {
            row { SwitchRow(tr("settings.audio_focus"), settings.audioFocusEnabled, onChange = host::onAudioFocusEnabledChanged) }
            row {
                SwitchRow(tr("settings.advanced_channel_mapping"), settings.advancedAudioChannelMapping, onChange = host::onAdvancedAudioChannelMappingChanged)
            }
            // This row opens the audio-quality page through the host; that page returns here with
            // its own back button.
            row { ActionRow(tr("settings.audio_quality"), tr("common.open"), host::openAudioQualitySettings) }
        }
        SettingsGroup(tr("settings.group.vehicle")) {
            row { SwitchRow(tr("settings.location_reporting"), settings.locationReporting, onChange = host::onLocationReportingChanged) }
            row { ActionRow(tr("settings.vehicle_profile"), tr("common.open"), host::openVehicleProfile) }
        }
        SettingsGroup(tr("settings.group.web_display")) {
            row {
                // Web display edits are nested copies, so each one changes only its own field and
                // leaves the other web display values as they are.
                SwitchRow(tr("settings.web_display"), settings.webDisplay.enabled) { enabled ->
                    host.updateSettings { it.copy(webDisplay = it.webDisplay.copy(enabled = enabled)) }
                }
            }
            row {
                // The stored width and height are paired so they can be compared with the listed
                // pairs. A stored size missing from WEB_DISPLAY_SIZES leaves no chip selected.
                val size = settings.webDisplay.width to settings.webDisplay.height
                // Both lambdas destructure the Pair into width and height, so 1920 to 1080 shows
                // as 1920 × 1080 and is written back as two fields.
                ChoiceRow(tr("settings.web_display_size"), WEB_DISPLAY_SIZES, size, { (w, h) -> "$w × $h" }) { (w, h) ->
                    host.updateSettings { it.copy(webDisplay = it.webDisplay.copy(width = w, height = h)) }
                }
            }
            row {
                SwitchRow(tr("settings.web_display_preview"), settings.webDisplay.preview) { preview ->
                    host.updateSettings { it.copy(webDisplay = it.webDisplay.copy(preview = preview)) }
                }
            }
        }
        SettingsGroup(tr("settings.group.diagnostics")) {
            // The diagnostics toggles each go to their own host handler.
            row { SwitchRow(tr("settings.debug_logs"), settings.debugLogs, onChange = host::onDebugLogsChanged) }
            row { SwitchRow(tr("settings.video_frame_logs"), settings.videoFrameLogs, onChange = host::onVideoFrameLogsChanged) }
            row { SwitchRow(tr("settings.audio_packet_capture"), settings.audioPacketCapture, onChange = host::onAudioPacketCaptureChanged) }
            row { SwitchRow(tr("settings.media_metrics"), settings.mediaMetrics, onChange = host::onMediaMetricsChanged) }
        }
    }
}

/** A settings page: the top bar with its back button over a scrolling column of groups. */
@Composable
internal fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Background comes before the insets padding, so the surface colour fills behind the system
    // bars while the content stays clear of them.
    Column(Modifier.fillMaxSize().background(colors.surface).windowInsetsPadding(WindowInsets.safeDrawing)) {
        SmallTopBar(title = title) {
            FilledTonalButton(onClick = onBack) {
                LvIcon(R.drawable.ic_ms_arrow_back, tint = colors.onSecondaryContainer, size = 18.dp)
                Text(tr("common.back"), modifier = Modifier.padding(start = Space.s2))
            }
        }
        // Only this inner column scrolls, so the top bar stays fixed. It has no top padding
        // because the bar already sits above it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = Space.marginCompact, end = Space.marginCompact, bottom = Space.marginCompact),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
            content = content,
        )
    }
}

/** A titled card of rows, divided by thin lines; the title takes the inherited group colour. */
@Composable
internal fun SettingsGroup(title: String, content: GroupScope.() -> Unit) {
    // content is a plain lambda, not a composable one, and runs on a fresh GroupScope each time
    // the group composes; the rows it registers are then composed below in that order.
    val rows = GroupScope().apply(content).rows
    val colors = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        // A LocalGroupColor provided higher up overrides the title colour; when none is set, the
        // title falls back to primary.
        Text(title, style = MaterialTheme.typography.titleSmall, color = LocalGroupColor.current ?: colors.primary)
        Surface(shape = RoundedCornerShape(Radius.lg), color = colors.surfaceContainer, modifier = Modifier.fillMaxWidth()) {
            Column {
                rows.forEachIndexed { index, row ->
                    if (index > 0) HorizontalDivider(color = colors.outlineVariant)
                    row()
                }
            }
        }
    }
}

/** A row that toggles as a whole; the switch shows its state. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, description: String? = null, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable with the Switch role, so a tap anywhere flips the value. The
    // Switch gets onCheckedChange = null, so it takes no input itself and only mirrors checked.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = Space.s4, vertical = Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowLabel(label, description, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A label over one chip per option; the selected one is filled. */
@Composable
internal fun <T> ChoiceRow(label: String, options: List<T>, selected: T, text: (T) -> String, onSelect: (T) -> Unit) {
    // A chip is selected when option == selected, so this relies on the options' equals. Tapping
    // the chip that is already selected still calls onSelect.
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s3)) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        // Chips wrap onto new lines when they do not fit the row's width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            options.forEach { option ->
                FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(text(option)) })
            }
        }
    }
}

/** A label (and optional description) with a worded button at the end. */
@Composable
internal fun ActionRow(label: String, action: String, onClick: () -> Unit, description: String? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width, so the button keeps its natural size at the end.
        RowLabel(label, description, Modifier.weight(1f))
        FilledTonalButton(onClick = onClick) { Text(action) }
    }
}

/** A label with its value at the end, in tabular figures. */
@Composable
internal fun ValueRow(label: String, value: String) {
    // No vertical alignment is set, so when the label wraps, the label and the value both sit at
    // the top.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium.tabular, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A full-width single-line text field whose content comes entirely from value, so onChange must
 * feed the new text back for typing to show; secret masks the text and asks for a password
 * keyboard.
 */
@Composable
private fun FieldRow(label: String, value: String, secret: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s3),
    )
}

/**
 * The label with an optional smaller, dimmer description under it; a null description adds
 * nothing.
 */
@Composable
private fun RowLabel(label: String, description: String?, modifier: Modifier) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
