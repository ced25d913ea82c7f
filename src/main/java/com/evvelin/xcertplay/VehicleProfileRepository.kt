package com.evvelin.xcertplay

import android.content.Context
import android.net.Uri
import android.util.AtomicFile

import com.evvelin.xcertplay.vehicle.profile.VehicleProfileParser

import java.io.ByteArrayOutputStream
import java.io.File

/** Owns the active vehicle-mapping profile. */
class VehicleProfileRepository(private val context: Context) {
  data class Selection(val text: String, val source: String, val message: String? = null)

  private val active = File(context.filesDir, "vehicle-profile-active.json")

  /**
   * Resolve the saved selection against assets/import. If the saved selection no
   * longer resolves or parses, fall back to the bundled default with a message; only
   * a missing bundled default is fatal.
   */
  fun load(): Selection =
    resolve(
      AirPlayPersistence.loadVehicleProfileSelection(context),
      ::bundled,
      { runCatching { active.readText() }.getOrNull() },
    )

  /** Read and validate a UTF-8 JSON document from [uri], capped at 1 MiB. */
  fun import(uri: Uri): String {
    val text =
      context.contentResolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val n = input.read(buf)
          if (n < 0) break
          // Checked before writing, so the buffer never holds more than MAX_PROFILE_BYTES. The cap
          // counts bytes before UTF-8 decoding.
          if (out.size() + n > MAX_PROFILE_BYTES) {
            throw IllegalArgumentException("Profile exceeds 1 MiB")
          }
          out.write(buf, 0, n)
        }
        out.toByteArray().toString(Charsets.UTF_8)
      } ?: error("Cannot read selected document")
    // Parsing only validates here. It throws on a malformed profile, and its result is discarded.
    VehicleProfileParser.parse(text)
    return text
  }

  /**
   * The location in the app-specific external files directory that [importFile] reads
   * a staged profile from. Falls back to internal storage if external storage is not
   * available.
   */
  fun externalImportFile(): File =
    File(context.getExternalFilesDir(null) ?: File(context.filesDir, "shared"), EXTERNAL_IMPORT_FILE_NAME)

  /**
   * Read a staged profile from [file], size-capped and parse-validated like [import].
   * Throws when the file is missing, oversized, or malformed.
   */
  fun importFile(file: File): String {
    if (!file.isFile) throw IllegalArgumentException("No file at ${file.absolutePath}")
    // The size check comes before reading, so an oversized file is never loaded into memory.
    if (file.length() > MAX_PROFILE_BYTES) throw IllegalArgumentException("Profile exceeds 1 MiB")
    val text = file.readText()
    VehicleProfileParser.parse(text)
    return text
  }

  /**
   * Bundled profiles available to pick, as `(asset file name, profile name)` pairs,
   * sorted by file name. A malformed bundled profile is dropped rather than breaking
   * the picker.
   */
  fun bundledProfiles(): List<Pair<String, String>> =
    runCatching {
        context.assets
          .list("vehicle-profiles")
          .orEmpty()
          .filter { it.endsWith(".json") }
          .sorted()
          .mapNotNull { file ->
            val text = bundled(file) ?: return@mapNotNull null
            val name = runCatching { VehicleProfileParser.parse(text).name }.getOrNull() ?: return@mapNotNull null
            file to name
          }
      }
      .getOrDefault(emptyList())

  /** Read one bundled profile by asset file name, or null if it cannot be read. */
  fun bundled(fileName: String): String? =
    runCatching {
        context.assets.open("vehicle-profiles/$fileName").bufferedReader(Charsets.UTF_8).use {
          it.readText()
        }
      }
      .getOrNull()

  fun save(selection: Selection) {
    // Validate first, so an invalid profile is neither written nor selected.
    VehicleProfileParser.parse(selection.text)
    // Only imported text is stored. A bundled selection keeps just its source key and is reread
    // from assets on load.
    if (selection.source == IMPORTED) {
      val atomic = AtomicFile(active)
      val stream = atomic.startWrite()
      try {
        stream.write(selection.text.toByteArray(Charsets.UTF_8))
        atomic.finishWrite(stream)
      } catch (error: Exception) {
        // failWrite discards the partial write, which leaves the previous active profile in place.
        atomic.failWrite(stream)
        throw error
      }
    }
    // Recorded last, so a failed write keeps the earlier selection key.
    AirPlayPersistence.saveVehicleProfileSelection(context, selection.source)
  }

  companion object {
    const val IMPORTED = "imported"
    const val BUNDLED_PREFIX = "bundled:"
    const val DEFAULT_BUNDLED = "standard-android.json"
    // File name of the staged profile in the external import location.
    const val EXTERNAL_IMPORT_FILE_NAME = "vehicle-profile.json"
    /**
     * 1 shl 20 = 1,048,576 bytes.
     */
    private const val MAX_PROFILE_BYTES = 1 shl 20

    /**
     * Pure selection logic. [bundled] reads an asset by file name; [imported] reads the
     * staged import. A saved selection that no longer resolves or parses degrades to the
     * bundled default with a [Selection.message] rather than failing. Only a missing
     * bundled default at [DEFAULT_BUNDLED] throws.
     */
    fun resolve(
      saved: String?,
      bundled: (String) -> String?,
      imported: () -> String?,
    ): Selection {
      // Keeps the text only if it parses as a profile.
      fun valid(text: String?): String? =
        text?.takeIf { runCatching { VehicleProfileParser.parse(it) }.isSuccess }

      // With nothing saved, an existing staged import is chosen, so imported() may be called
      // twice.
      val selection = saved ?: if (imported() != null) IMPORTED else null
      val resolved =
        when {
          selection == null -> null
          selection.startsWith(BUNDLED_PREFIX) -> valid(bundled(selection.removePrefix(BUNDLED_PREFIX)))
          else -> valid(imported())
        }
      if (selection != null && resolved != null) return Selection(resolved, selection)
      // The default is not run through valid(), so a malformed bundled default is still returned.
      val default = bundled(DEFAULT_BUNDLED) ?: error("Missing bundled $DEFAULT_BUNDLED")
      val fallback = Selection(default, BUNDLED_PREFIX + DEFAULT_BUNDLED)
      // A message is attached only when a selection existed but failed to resolve. With no
      // selection, the default is returned without one.
      if (selection != null) {
        return fallback.copy(
          message =
            "The saved profile (${selection.removePrefix(BUNDLED_PREFIX)}) is missing or no longer valid for this version; using $DEFAULT_BUNDLED.",
        )
      }
      return fallback
    }
  }
}
