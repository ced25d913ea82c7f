/*
 * Lists the five states a glyph can take, from IDLE to SKIPPED.
 */
package com.evvelin.xcertplay.ui.components

enum class GlyphState { IDLE, ACTIVE, DONE, FAILED, SKIPPED }
