package com.evvelin.xcertplay.ui.i18n

/**
 * The text of [key] with each `{name}` replaced by its value in [args]; an unknown key returns
 * the key itself. Plain (not @Composable), so it works anywhere.
 */
fun tr(key: String, vararg args: Pair<String, Any?>): String =
    args.fold(EnglishStrings[key] ?: key) { text, (name, value) -> text.replace("{$name}", value.toString()) }

/** The text of [key], or [fallback] when the table has no such key. */
fun trOr(key: String, fallback: String): String = EnglishStrings[key] ?: fallback
