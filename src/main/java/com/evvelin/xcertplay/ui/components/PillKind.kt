/*
 * Five named kinds, declared as a plain enum with no fields or behavior.
 */
package com.evvelin.xcertplay.ui.components

enum class PillKind { OK, INFO, WARN, ERR, IDLE }
