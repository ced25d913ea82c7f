/*
 * Lists the draft profile's parsed name and source, plus the host's message and diagnostics text
 * when they are set. Every button and switch calls a host method, so all state changes happen in
 * CarPlayHostActivity. Apart from a remembered repository, its bundled list and the parsed draft
 * name, each value is read from host properties on every recomposition. Going Back stops
 * diagnostics before the host switches to the settings screen.
 */
package com.evvelin.xcertplay.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.VehicleProfileRepository
import com.evvelin.xcertplay.ui.i18n.tr
import com.evvelin.xcertplay.ui.theme.LavenderCode
import com.evvelin.xcertplay.ui.theme.Space
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import com.evvelin.xcertplay.vehicle.profile.VehicleProfileParser

/**
 * The vehicle profile draft: pick a bundled one or import one, save it and reconnect, run its
 * diagnostics, and the vehicle data toggles.
 */
@Composable
fun VehicleProfileScreen(host: CarPlayHostActivity) {
    // remember keeps one repository while this screen stays in composition, instead of building a
    // new one on every recomposition.
    val repository = remember { VehicleProfileRepository(host) }
    // Read once each time the screen enters composition; each entry is a (file, profileName) pair,
    // destructured in the bundled group.
    val bundled = remember { repository.bundledProfiles() }
    val draft = host.profileDraft
    // Parsed again only when the draft text changes; any parse failure becomes null, which the
    // name row shows as the profile.invalid text.
    val name = remember(draft.text) { runCatching { VehicleProfileParser.parse(draft.text).name }.getOrNull() }
    val settings = host.settings

    SettingsPage(tr("profile.title"), onBack = {
        host.stopVehicleDiagnostics()
        host.screen = CarPlayHostActivity.Screen.SETTINGS
    }) {
        SettingsGroup(tr("profile.group.draft")) {
            row { ValueRow(tr("profile.name"), name ?: tr("profile.invalid")) }
            row { ValueRow(tr("profile.source"), draft.source) }
            host.profileMessage?.let { message ->
                row { Text(message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = Space.s4, vertical = Space.s3)) }
            }
            row { ActionRow(tr("profile.save"), tr("profile.save.action"), host::saveVehicleProfile) }
        }
        SettingsGroup(tr("profile.group.bundled")) {
            // One row per bundled profile, in the repository's order; the file name is both the
            // row's description and the argument that picks it.
            bundled.forEach { (file, profileName) ->
                row { ActionRow(profileName, tr("profile.use"), { host.pickBundledVehicleProfile(file) }, description = file) }
            }
        }
        SettingsGroup(tr("profile.group.import")) {
            row { ActionRow(tr("profile.import_document"), tr("profile.import.action"), host::pickVehicleProfileDocument) }
            row {
                // The description shows the absolute path of the repository's external import
                // file.
                ActionRow(
                    tr("profile.import_staged"),
                    tr("profile.import.action"),
                    host::importStagedVehicleProfile,
                    description = repository.externalImportFile().absolutePath,
                )
            }
        }
        SettingsGroup(tr("profile.group.diagnostics")) {
            row {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s3),
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label the leftover width and pushes both buttons to the
                    // end of the row.
                    Text(tr("profile.diagnostics"), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    FilledTonalButton(onClick = host::startVehicleDiagnostics) { Text(tr("profile.diagnostics.start")) }
                    FilledTonalButton(onClick = host::stopVehicleDiagnostics) { Text(tr("profile.diagnostics.stop")) }
                }
            }
            host.profileDiagnostics?.let { text ->
                row { Text(text, style = LavenderCode.medium, modifier = Modifier.padding(horizontal = Space.s4, vertical = Space.s3)) }
            }
        }
        SettingsGroup(tr("profile.group.vehicle_data")) {
            // One switch per VehicleDataFeature entry, in declaration order.
            VehicleDataFeature.entries.forEach { feature ->
                row {
                    // The switch shows settings.vehicleData's state; a toggle hands updateSettings
                    // a transform that copies the current settings with only this feature changed.
                    SwitchRow(feature.label, settings.vehicleData.isEnabled(feature), feature.description) { value ->
                        host.updateSettings { it.copy(vehicleData = it.vehicleData.with(feature, value)) }
                    }
                }
            }
        }
    }
}
