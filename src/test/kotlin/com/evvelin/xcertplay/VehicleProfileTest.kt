/*
 * Drives the vehicle profile screen through a host activity, and calls the profile repository's
 * static resolve and its import methods directly. The first test runs two activity lifetimes in a
 * row: the first imports, rejects, validates and saves, and the second must show the saved profile
 * and then read three signals from the car property table for diagnostics. Background work is
 * awaited by a helper that advances the main looper and sleeps in real time until a condition
 * holds. The second test checks the fallback order of saved, imported and bundled profiles, and
 * the 1 MiB cap, which counts bytes.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.evvelin.xcertplay.VehicleProfileRepository.Selection
import com.evvelin.xcertplay.standin.CarPropertyTable
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The vehicle profile screen's import, save, restart, diagnostics and toggles, and the repository's rules. */
@RunWith(RobolectricTestRunner::class)
class VehicleProfileTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A schema 2 profile with three signals mapped to CarPlay fields; pressure reads a numeric
     * property id in kPa scaled by 0.1, so a raw 1013 shows below as 101.3.
     */
    private val custom = """{"schemaVersion":2,"id":"test-car","name":"Test car","signals":{"temp":{"property":"ENV_OUTSIDE_TEMPERATURE"},
        "range":{"property":"RANGE_REMAINING"},"pressure":{"property":"0x21600010","unit":"kPa","scale":0.1}},
        "carplay":{"outsideTemperature":"temp","electricRange":"range","barometricPressure":"pressure"}}"""

    /**
     * Polls done for up to 15 s of wall time and fails with what if it never holds; each round
     * advances the main looper by 500 ms of simulated time and sleeps 50 ms so work on other
     * threads can progress.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
    }

    /**
     * Asserts that each text is on screen; a failure names the missing text and everything shown.
     */
    private fun Screen.shows(vararg texts: String) = texts().let { shown -> texts.forEach { assertTrue("$it in $shown", it in shown) } }

    @After
    fun clear() = CarPropertyTable.clear()

    // Each test ends with its activities destroyed and the main looper drained: a Compose dispatch dropped by
    // Robolectric's reset of the looper would stop recomposition in every later test of the JVM.

    @Test
    fun importRejectsAMalformedDocumentKeepsAValidOneAcrossRestartAndDiagnosesIt() {
        val first = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        var activity = first.get()
        var screen = Screen(activity)
        activity.openVehicleProfile()
        // A malformed document is rejected and the draft stays.
        val bad = Uri.parse("content://test/bad.json")
        shadowOf(app.contentResolver).registerInputStream(bad, """{"schemaVersion":1}""".byteInputStream())
        screen.click("Import")
        // Answers the document picker that the Import click started, as if the user had chosen the
        // bad URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(bad))
        until("rejected") { activity.profileMessage != null }
        screen.shows("Import rejected; previous profile retained: Unsupported schemaVersion; this app reads schema 2",
            "Standard Android Automotive", "bundled:standard-android.json")

        // A valid staged file becomes the draft; Save & Reconnect makes it the active profile, kept across a restart.
        VehicleProfileRepository(app).externalImportFile().apply { parentFile?.mkdirs() }.writeText(custom)
        activity.importStagedVehicleProfile()
        until("validated") { activity.profileMessage?.startsWith("Validated draft") == true }
        screen.shows("Test car", "imported")
        screen.click("Save & Reconnect")
        assertEquals("Saved.", activity.profileMessage)
        // The activity is gone before a fresh repository loads the selection, so the selection
        // must have been persisted.
        first.pause().stop().destroy()
        assertEquals(Selection(custom, "imported"), VehicleProfileRepository(app).load())

        val second = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        activity = second.get()
        screen = Screen(activity)
        activity.openVehicleProfile()
        screen.shows("Test car", "imported")
        // Diagnostics list each signal with its raw and converted value.
        mapOf(0x11600703 to 21.5f, 0x11600308 to 312_000f, 0x21600010 to 1013f).forEach { (id, value) ->
            CarPropertyTable.setConfig(id)
            CarPropertyTable.setValue(id, value)
        }
        // Starting diagnostics reads the three properties set above; the wait ends once the
        // converted pressure appears.
        screen.click("Start")
        until("diagnostics") { activity.profileDiagnostics?.contains("Converted: 101.3 kPa") == true }
        // All the diagnostics form one text block that starts with the profile name, and each
        // expected line is searched for inside it.
        val text = screen.texts().single { it.startsWith("Profile: Test car") }
        listOf(
            "ENV_OUTSIDE_TEMPERATURE [temp] → Outside temperature", "Raw: 21.5 status 0", "Converted: 21.5 celsius",
            "RANGE_REMAINING [range] → Electric range", "Raw: 312000.0 status 0", "Converted: 312000 m = 312 km",
            "0x21600010 [pressure] → Barometric pressure", "Raw: 1013.0 status 0", "Converted: 101.3 kPa = 1013 mbar   ← raw 1013.0 × 0.1 + 0.0",
        ).forEach { assertTrue("$it in $text", it in text) }
        // One AVAILABLE state per signal, so all three properties were found.
        assertEquals(3, Regex("State: AVAILABLE").findAll(text).count())
        screen.click("Stop")
        screen.click("Outside temperature")
        assertTrue(AirPlayPersistence.load(app).vehicleData.isEnabled(VehicleDataFeature.OUTSIDE_TEMPERATURE))
        second.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun repositoryFallsBackToTheDefaultAndCapsImportsAt1MiB() {
        // The same document under another id serves as the bundled default.
        val standard = custom.replace("test-car", "standard")
        val bundled = mapOf("standard-android.json" to standard, "other.json" to custom)
        // Looks bundled names up in the map and supplies imported as the stored import, so each
        // case below sets only the saved name and the import.
        fun resolve(saved: String?, imported: String?) = VehicleProfileRepository.resolve(saved, bundled::get) { imported }
        // With nothing saved, an existing import wins over the default.
        assertEquals(Selection(custom, "imported"), resolve(null, custom))
        assertEquals(Selection(standard, "bundled:standard-android.json"), resolve(null, null))
        // A saved bundled choice wins even when an import exists.
        assertEquals(Selection(custom, "bundled:other.json"), resolve("bundled:other.json", custom))
        // A saved choice that no longer resolves, whether a missing bundle or an import that is
        // only "{}", falls back to the default with a message naming the lost profile.
        listOf("bundled:gone.json" to "gone.json", "imported" to "imported").forEach { (saved, name) ->
            assertEquals(
                Selection(standard, "bundled:standard-android.json", "The saved profile ($name) is missing or no longer valid for this version; using standard-android.json."),
                resolve(saved, "{}"),
            )
        }
        // Without the default bundle there is nothing to fall back to, so resolve throws.
        assertEquals("Missing bundled standard-android.json", runCatching { VehicleProfileRepository.resolve(null, { null }) { null } }.exceptionOrNull()?.message)

        // The cap counts bytes: two-byte characters keep the text under 1 Mi characters.
        val repository = VehicleProfileRepository(app)
        // 8,000 two-byte characters make the byte size 8,000 larger than the character count.
        val profile = custom.dropLast(1) + ""","notes":"${"é".repeat(8_000)}"}"""
        val uri = Uri.parse("content://test/big.json")
        val file = File(app.filesDir, "big.json")
        listOf(0, 1).forEach { extra ->
            val text = profile + " ".repeat((1 shl 20) - profile.toByteArray().size + extra)
            shadowOf(app.contentResolver).registerInputStream(uri, text.byteInputStream())
            file.writeText(text)
            // Both the content URI path and the file path must return the text unchanged at the
            // cap and reject it one byte past it.
            listOf(runCatching { repository.import(uri) }, runCatching { repository.importFile(file) }).forEach {
                if (extra == 0) assertEquals(text, it.getOrThrow()) else assertEquals("Profile exceeds 1 MiB", it.exceptionOrNull()?.message)
            }
        }
    }
}
